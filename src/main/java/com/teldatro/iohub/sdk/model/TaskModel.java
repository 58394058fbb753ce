package com.teldatro.iohub.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.teldatro.iohub.sdk.model.proto.internal.JobHint;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;

/**
 * Task model shared by export and import jobs
 */
@Data
public class TaskModel implements Model {
    // -------------- WebSocket connection related properties -------------------

    /**
     * URI used by the client to establish the WebSocket connection
     */
    private String uri;

    /**
     * Job task id assigned by the client
     */
    private long jobTaskId;
    /**
     * ID of the export dataServer-task
     */
    private Integer exportTaskId;

    /**
     * ID of the import dataServer-task
     */
    private Integer importTaskId;

    /**
     * Whether the task is an export task
     */
    private boolean export;

    /**
     * Service-side user ID
     */
    private Integer userId;

    /**
     * Service-side username
     */
    private String userName;

    /**
     * Service-side user organization ID
     */
    private Integer userGroupId;

    /**
     * Session object reference set for the WebSocket
     */
    private String session;

    /**
     * The node where the export task was accepted
     */
    private String workNode;

    /**
     * The application/container where the export task was accepted
     */
    private String workApp;

    /**
     * The node where the WebSocket connection was accepted
     */
    private String clientNode;

    /**
     * The application/container where the WebSocket connection was accepted
     */
    private String clientApp;

    /**
     * The timestamp when the WebSocket connection was accepted (as a long)
     */
    private long acceptTime;

    /**
     * The timestamp when the WebSocket connection was accepted (as a string)
     */
    private String acceptTimeStr;

    /**
     * This is a plain String like the node and app fields, so it goes into JSON. transientFunc
     * below is the only member left out.
     */
    private String ioThreadName;

    /**
     * Transient member variables (used to store non-serializable data)
     */
    @JsonIgnore
    transient TransientFunc transientFunc;

    /**
     * Client-side statistics for the export process
     */
    private ExportClientStat exportClientStat;

    /**
     * Server-side statistics for the export task
     */
    private ExportWorkStat exportWorkStat;

    /**
     * Client-side statistics for the import process
     */
    private ImportClientStat importClientStat;

    /**
     * Server-side statistics for the import task
     */
    private ImportWorkStat importWorkStat;

    /**
     * Metadata of the export formula
     */
    private JobMeta jobMeta;

    /**
     * Job hint set by the client
     */
    private JobHint jobHint;

    @Data
    public static class ExportClientStat implements Model {
        /**
         * The current number of data segments
         */
        private int segmentCount;

        /**
         * The name of the latest file
         */
        private String currentSegment;

        /**
         * The cumulative number of rows sent
         */
        private int sumRowCount;

        /**
         * The number of rows sent last time
         */
        private int rowCountAdded;

        /**
         * Timestamp of the last I/O operation
         */
        private String lastIoTimeStr;

        /**
         * Current data transmission volume
         */
        private long byteSize;

        /**
         * Arguments of the export formula
         */
        private String args;

        /**
         * MD5 value of the export formula's arguments
         */
        private String argsMd5;

        /**
         * The latest data converted from JSON to MSG format
         */
        private String convertArgs;

        /**
         * Total data transmission volume in JSON format
         */
        private long jsonByteSize;

        /**
         * Total data transmission volume after compression
         */
        private long compressedByteSize;

        /**
         * Maximum data region size acceptable to the client
         */
        private long maxRowRegionByteSize;

        /**
         * List of file names to be sent
         */
        private List<String> followedSegmentList;
    }

    @Data
    public static class ExportWorkStat implements Model {
        /**
         * Render task identifier
         */
        private String renderFuture;

        /**
         * Arguments of the export formula
         */
        private String args;

        /**
         * MD5 value of the export formula's arguments
         */
        private String argsMd5;

        /**
         * Processed pure data extracted from raw data
         */
        private String exportJson;

        /**
         * The number of completed rendering rows
         */
        private int completedRenderRowCount;

        /**
         * Not synchronized: ++ is a read-modify-write, so calls on one instance must not run
         * concurrently or increments are lost. The count starts at 0 and wraps to a negative value
         * after Integer.MAX_VALUE (2,147,483,647).
         */
        public void incrementCompletedRenderRowCount() {
            completedRenderRowCount++;
        }
    }

    /**
     * Fields hold Java defaults (0, false, null) until a setter runs, so an unset counter looks
     * the same as a real zero.
     */
    @Data
    public static class ImportClientStat implements Model {
        /**
         * Maximum number of rows across all data regions (calculated only during streaming)
         */
        private int maxRowCount;

        /**
         * The current number of data segments
         */
        private int segmentCount;

        /**
         * The name of the latest file
         */
        private String currentSegment;

        /**
         * The cumulative number of rows sent
         */
        private int sumRowCount;

        /**
         * The number of rows sent last time
         */
        private int rowCountAdded;

        /**
         * Whether refresh is needed (used for streaming; the first data transmission triggers a refresh to clear)
         */
        private boolean resetStream;
    }

    /**
     * currentSegment is a String, unlike the int segmentCount, so it compares as text and not as a
     * number. For example, "10" sorts before "9".
     */
    @Data
    public static class ImportWorkStat implements Model {
        /**
         * Total number of rows
         */
        private int sumRowCount;

        /**
         * The number of segments
         */
        private int segmentCount;

        /**
         * The number of the latest loaded segment
         */
        private String currentSegment;

        /**
         * Whether the data has been fully loaded
         */
        private boolean readCompleted;

        /**
         * The file URL of the imported file
         */
        private String fileUrl;

        /**
         * The file URL of the error records during import and rendering
         */
        private String errorFileUrl;

        /**
         * The identifier of the current import task
         */
        private String readFuture;

        /**
         * The identifier of the completed import task
         */
        private String renderFuture;
    }
}
