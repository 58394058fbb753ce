/*
 * Wraps a list of strings with Lombok accessors; the list starts as null rather than empty.
 */
package com.teldatro.iohub.sdk.model.outstream;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;

@Data
public class WatermarkData implements Model {

    /**
     * 水印oss url
     */
    private List<String> ossUrlList;

}
