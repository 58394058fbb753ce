// Stand-in for the worker renderer's class proto.outstream.DefaultCellFeatureExcelExportListener (the renderer is not
// rebuilt): only the members the listeners call and override.
package com.teldatro.iohub.modules.proto.outstream;

import com.teldatro.iohub.modules.proto.JobFileIO;
import com.teldatro.iohub.modules.proto.SegmentCache;
import com.teldatro.iohub.sdk.model.proto.Segment;

import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Called by the renderer for each data row and each data cell once it holds its value. The base does nothing;
 * subclasses style the row and cell.
 */
public class DefaultCellFeatureExcelExportListener {

    public void onRow(Row row, Sheet sheet, Workbook workbook, Map<String, Object> rowMap,
            Map<String, Object> segmentMeta, JobFileIO jobFileIO, SegmentCache segmentCache) {
    }

    public void onCell(Cell cell, Row row, Sheet sheet, Workbook workbook, Segment.Header.Cell defCell,
            Object cellValue, Map<String, Object> rowMap, Map<String, Object> segmentMeta, JobFileIO jobFileIO,
            SegmentCache segmentCache) {
    }
}
