// Stand-in for the worker renderer's class proto.outstream.DefaultHeaderFeatureExcelExportListener (the renderer is
// not rebuilt): only the members the listeners call and override.
package com.teldatro.iohub.modules.proto.outstream;

import com.teldatro.iohub.modules.proto.JobFileIO;
import com.teldatro.iohub.modules.proto.SegmentCache;
import com.teldatro.iohub.sdk.model.proto.Segment;

import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Called by the renderer for each header cell once it is written, with the (merged) range it covers.
 */
public class DefaultHeaderFeatureExcelExportListener {

    /**
     * Applies the cell's font feature through onFontFeature.
     */
    public void onCell(int firstRow, int lastRow, int firstCol, int lastCol, Sheet sheet, Workbook workbook,
            Segment.Header.Cell defCell, Map<String, Object> segmentMeta, JobFileIO jobFileIO,
            SegmentCache segmentCache) {
        onFontFeature(firstRow, lastRow, firstCol, lastCol, sheet, workbook, defCell, segmentMeta, jobFileIO,
                segmentCache);
    }

    /**
     * The base leaves the font as it is; subclasses set it.
     */
    protected void onFontFeature(int firstRow, int lastRow, int firstCol, int lastCol, Sheet sheet,
            Workbook workbook, Segment.Header.Cell defCell, Map<String, Object> segmentMeta, JobFileIO jobFileIO,
            SegmentCache segmentCache) {
    }
}
