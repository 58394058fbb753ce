package com.teldatro.iohub.sdk.client.instream.test;

import com.teldatro.kernel.shared.Model;
import lombok.Data;
import org.springframework.web.multipart.MultipartFile;

/**
 * Form of the local test import: the flow's uri, its params, the {@code DataExistStrategy} name and the uploaded file.
 */
@Data
public class ImportTaskVo implements Model {

    private String uri;

    private String params;

    private String dataExistStrategy;

    private MultipartFile file;

}
