/*
 * Settings with defaults, read through Lombok-generated accessors: walIntervalSec 1,
 * walBufferSizeMb 10, walDiskSizeMb 1024, regionRowCount 1000, compressed false.
 */
package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class RowTransLogConfig implements Model {

    private int walIntervalSec = 1;
    private int walBufferSizeMb = 10;
    private long walDiskSizeMb = 1024;
    private int regionRowCount = 1000;
    private boolean compressed;

}
