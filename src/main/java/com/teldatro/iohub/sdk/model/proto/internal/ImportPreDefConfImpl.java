/*
 * Holds the import predefinition setting that chooses how rows read during import are handled when
 * they already exist, exposed through dataExistStrategy().
 */
package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.model.proto.DataExistStrategy;
import com.teldatro.iohub.sdk.model.proto.ImportPreDefConf;
import lombok.Data;

@Data
public class ImportPreDefConfImpl implements ImportPreDefConf {
    /**
     * 记录是否已经存在的处理策略：从io中读取到的数据，判断数据是否已经存在的策略
     */
    private DataExistStrategy dataExistStrategy;

    @Override
    public DataExistStrategy dataExistStrategy() {
        return dataExistStrategy;
    }
}
