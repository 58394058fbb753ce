/*
 * Interface fields are implicitly public static final; five of these strings end in a colon and
 * are named as prefixes, the other three are whole names.
 */
package com.teldatro.iohub.sdk.model;

public interface StatePattern {

    String TASK_STATE_PREFIX = "task-state:";

    String LOG_FILE_PREFIX = "jobControlState:";

    String EXPORT_TASK_STATE_PREFIX = "export-task-state:";

    String EXPORT_ID_TRACE = "exportIdTrace";

    String SEARCHABLE_EXPORT_TASK_PREFIX = "searchableExportTaskPrefix:";

    String TASK_STATE_SEQ_ID = "task-state-seq-id";

    String IMPORT_ID_TRACE = "importIdTrace";

    String SEARCHABLE_IMPORT_TASK_PREFIX = "searchableImportTaskPrefix:";

}
