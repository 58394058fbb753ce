/*
 * Checks the export cell listener on a sheet of two columns and two rows. onRow runs on each row
 * before its cells exist, and onCell runs on each cell after its value is set. Rows lose their
 * custom height. Cells get a wrapped, centred style that is shared down a column but differs
 * between columns.
 */
package com.teldatro.iohub.modules.test;

import com.teldatro.iohub.modules.proto.JobFileIO;
import com.teldatro.iohub.modules.proto.SegmentCache;
import com.teldatro.iohub.sdk.model.proto.internal.HeaderCellImpl;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DynamicHeaderAndMergeCellExportCellListenerTest {

    @Test
    void rowsGetDefaultHeightAndCellsOneWrappedCentredStylePerColumn() throws Exception {
        DynamicHeaderAndMergeCellExportCellListener listener = new DynamicHeaderAndMergeCellExportCellListener();
        SegmentCache cache = new SegmentCache();
        JobFileIO io = new JobFileIO();
        // Each column's path is also its key in the row map, and excelX is its cell index.
        List<HeaderCellImpl> columns = List.of(column("a", 0), column("b", 1));
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFSheet sheet = workbook.createSheet();
            for (int r = 0; r < 2; r++) {
                XSSFRow row = sheet.createRow(r);
                // A custom height of 600 is set first, so the checks below show that onRow clears
                // it rather than that it was never set.
                row.setHeight((short) 600);
                Map<String, Object> rowMap = Map.of("a", "x" + r, "b", "y" + r);
                listener.onRow(row, sheet, workbook, rowMap, Map.of(), io, cache);
                assertFalse(row.getCTRow().isSetCustomHeight());
                assertEquals(sheet.getDefaultRowHeight(), row.getHeight());
                for (HeaderCellImpl column : columns) {
                    // Cells are created only after onRow, so onRow acts on the row alone.
                    Cell cell = row.createCell(column.excelX());
                    cell.setCellValue((String) rowMap.get(column.path()));
                    listener.onCell(cell, row, sheet, workbook, column, rowMap.get(column.path()), rowMap, Map.of(), io,
                            cache);
                    CellStyle style = cell.getCellStyle();
                    assertTrue(style.getWrapText());
                    assertEquals(HorizontalAlignment.CENTER, style.getAlignment());
                    assertEquals(VerticalAlignment.CENTER, style.getVerticalAlignment());
                }
            }
            // Column 0 in rows 0 and 1 has one style index, and so does column 1, so styles are
            // reused per column rather than made per cell.
            assertEquals(sheet.getRow(0).getCell(0).getCellStyle().getIndex(), sheet.getRow(1).getCell(0).getCellStyle().getIndex());
            assertEquals(sheet.getRow(0).getCell(1).getCellStyle().getIndex(), sheet.getRow(1).getCell(1).getCellStyle().getIndex());
            // The two columns of one row have different styles.
            assertNotEquals(sheet.getRow(0).getCell(0).getCellStyle().getIndex(), sheet.getRow(0).getCell(1).getCellStyle().getIndex());
            // the default style plus one per column
            assertEquals(3, workbook.getNumCellStyles());
        }
    }

    /**
     * Sets property and path to the same value and places the column at excelX.
     */
    private static HeaderCellImpl column(String path, int excelX) {
        HeaderCellImpl cell = new HeaderCellImpl();
        cell.setProperty(path);
        cell.setPath(path);
        cell.setExcelX(excelX);
        return cell;
    }
}
