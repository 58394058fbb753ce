/*
 * Checks the export header listener, which gets a header cell's range and its definition. When the
 * definition's font features are on, the cell's style is replaced by one whose font follows the
 * definition. The style both cells started with stays as it was, so the listener gives the cell a
 * new style instead of editing the shared one.
 */
package com.teldatro.iohub.modules.test;

import com.teldatro.iohub.modules.proto.JobFileIO;
import com.teldatro.iohub.modules.proto.SegmentCache;
import com.teldatro.iohub.sdk.model.proto.internal.HeaderCellImpl;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DynamicHeaderAndMergeCellExportHeaderListenerTest {

    @Test
    void headerCellGetsTheFontItsFeatureAsksForUnlessFontFeaturesAreOff() throws Exception {
        DynamicHeaderAndMergeCellExportHeaderListener listener = new DynamicHeaderAndMergeCellExportHeaderListener();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFSheet sheet = workbook.createSheet();
            CellStyle headerStyle = workbook.createCellStyle();
            Cell styled = sheet.createRow(0).createCell(0);
            Cell plain = sheet.getRow(0).createCell(2);
            styled.setCellStyle(headerStyle);
            plain.setCellStyle(headerStyle);
            // Merges row 0, columns 0 to 1, the same range the first onCell call below is given.
            sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));

            HeaderCellImpl styledDef = new HeaderCellImpl();
            styledDef.setPath("a");
            // Only this definition turns font features on; the plain one below sets bold without
            // them.
            styledDef.feature().setFontFeatureEnabled(true);
            styledDef.feature().setBold(true);
            styledDef.feature().setItalic(true);
            styledDef.feature().setUnderline(true);
            styledDef.feature().setStrikeout(true);
            // The colour is named in lower case and comes out as IndexedColors.DARK_BLUE, as
            // asserted below.
            styledDef.feature().setColor("dark_blue");
            HeaderCellImpl plainDef = new HeaderCellImpl();
            plainDef.setPath("b");
            plainDef.feature().setBold(true);

            // The four ints follow CellRangeAddress order: first row, last row, first column, last
            // column. Here that is row 0, columns 0 to 1, and then column 2 alone.
            listener.onCell(0, 0, 0, 1, sheet, workbook, styledDef, Map.of(), new JobFileIO(), new SegmentCache());
            listener.onCell(0, 0, 2, 2, sheet, workbook, plainDef, Map.of(), new JobFileIO(), new SegmentCache());

            Font font = workbook.getFontAt(styled.getCellStyle().getFontIndex());
            assertTrue(font.getBold());
            assertTrue(font.getItalic());
            assertEquals(Font.U_SINGLE, font.getUnderline());
            assertTrue(font.getStrikeout());
            assertEquals(IndexedColors.DARK_BLUE.getIndex(), font.getColor());
            // The shared style's font is still not bold, so that style was left unchanged.
            assertFalse(workbook.getFontAt(headerStyle.getFontIndex()).getBold());
            // Font features are off for the plain cell, so its bold is ignored and it keeps the
            // shared style.
            assertEquals(headerStyle.getIndex(), plain.getCellStyle().getIndex());
        }
    }
}
