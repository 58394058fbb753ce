package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.model.proto.OnlyTest;
import com.teldatro.kernel.shared.Model;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok generates accessors, toString, equals and hashCode over every field, so each added field
 * also takes part in equality and in the printed text.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class JobHint implements Model {

    /**
     * Primitive fields default to 0 or false when never set, so an unset hint cannot be told apart
     * from an explicit zero or false.
     */
    private int regionRowCount;

    /**
     * Minutes here, while blockRenderTimeSecond is in seconds; convert with care when comparing
     * the two waits.
     */
    private int waitRenderTimeMinute;

    /**
     * request render service
     */
    private int blockRenderTimeSecond;

    /**
     * using long term cloud store app
     */
    private String outStore;

    /**
     * skip validate static header
     */
    private boolean skipHeaderValidate;

    /**
     * user app
     */
    private String clientApp;

    /**
     * parse group parallelism
     *
     * only for test
     */
    @OnlyTest
    private int groupParallelism;

    /**
     * parse segment parallelism
     *
     * only for test
     */
    @OnlyTest
    private int segmentParallelism;

    /**
     * only for test
     */
    @OnlyTest
    private boolean printRowData;

    /**
     * only for test
     */
    @OnlyTest
    private boolean skipUploadExportFile;

    /**
     * only for test
     */
    @OnlyTest
    private boolean compressed;

    /**
     * only for test
     */
    @OnlyTest
    private boolean saveNfsStateForTest;

    /**
     * capture group row data number
     */
    private int captureDataNum;

    private String redirectUri;

    /**
     * wait read excel time
     */
    private int waitReadExcelTimeMinute;

    /**
     * use real sdk request data test pipeline data and response data
     */
    private boolean testPipeline;

    /**
     * prepare data error
     */
    private boolean testPipelineError;

    /**
     * using nfs2 store
     */
    private boolean localStorage;

    /**
     * response nfs file path
     */
    @OnlyTest
    private String saveOutFile2Directory;

    /**
     * only generate out file
     */
    private boolean skipParseData;

    /**
     * when testPipelineTest, using memory nfs, not remote
     */
    private Boolean testAsMemory;

    /**
     * only preview
     */
    private Boolean testAsPreview;

    /**
     * usefully when use local, use specific path file {@link #saveOutFile2Directory}
     */
    private boolean useLocalFilePath;

    /**
     * use external file server
     */
    private boolean useTestFile;

    private boolean useLocalOSSFileGetter;

    /**
     * The Boolean wrappers in this class may be null, which keeps "not given" apart from an
     * explicit false.
     */
    private Boolean directTransferWithoutNfs;

    /**
     * only direct transfer without nfs mode using
     */
    private Long drawableFileMaxSumByteSize;

    /**
     * work app, used for trace
     */
    private String workApp;

    /**
     * only for test
     */
    private String onlyForTestFile;

    /**
     * region check failed, upload error info at data sheet
     */
    private Boolean uploadErrorDataAtRegionCheckFailed;
}
