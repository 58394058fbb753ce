/*
 * Request body of the export test submit call: a job URI and an optional parameter map.
 */
package com.teldatro.iohub.sdk.client.outstream.test;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.Map;

@Data
public class ExportTaskVo implements Model {

    private String uri;

    private Map<String, Object> paramMap;

}
