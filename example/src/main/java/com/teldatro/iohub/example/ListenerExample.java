/*
 * Builds a two-level header in memory and lays it out on an XSSF sheet, then fills three data rows
 * and saves the workbook. Each header cell, data row and data cell is handed to the two listeners.
 * The header is committed before the layout scan reads each cell's position and leaf count. The
 * same segmentMeta, JobFileIO and SegmentCache instances go to every listener call, so anything
 * the listeners keep there is shared between header and data calls.
 */
package com.teldatro.iohub.example;

import com.teldatro.iohub.modules.proto.JobFileIO;
import com.teldatro.iohub.modules.proto.SegmentCache;
import com.teldatro.iohub.modules.test.DynamicHeaderAndMergeCellExportCellListener;
import com.teldatro.iohub.modules.test.DynamicHeaderAndMergeCellExportHeaderListener;
import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.iohub.sdk.model.proto.internal.HeaderCellImpl;
import com.teldatro.iohub.sdk.model.proto.internal.HeaderImpl;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Does the worker renderer's part for the two Excel listeners of modules.test: draws a two-level header and a few data
 * rows on a POI workbook, calls the listeners on them and writes the .xlsx (path from the first argument, default
 * target/listener-example.xlsx).
 */
public class ListenerExample {

    public static void main(String[] args) throws Exception {
        Path file = Path.of(args.length > 0 ? args[0] : "target/listener-example.xlsx");

        // Header: "Name" | "Address" over "City", "Street" | "Amount"; each asks for its own font.
        HeaderImpl header = new HeaderImpl();
        header.upset(null, "name", p -> 12, p -> "Name").fontBold(true).fontColor("dark_blue");
        header.upset(null, "address", p -> 0, p -> "Address").fontItalic(true).fontUnderline(true);
        header.upset("address", "city", p -> 12, p -> "City").fontStrikeout(true);
        header.upset("address", "street", p -> 24, p -> "Street").fontColor("red");
        // Bold asked for, but font features off: the cell keeps the renderer's header style.
        header.upset(null, "amount", p -> 10, p -> "Amount").fontBold(true);
        header.cell("amount").feature().setFontFeatureEnabled(false);
        header.commit();

        List<Map<String, Object>> rowList = List.of(
                Map.of("name", "Ada", "address.city", "London", "address.street", "12 Long Acre, second floor, back door", "amount", 120.5),
                Map.of("name", "Blaise", "address.city", "Paris", "address.street", "4 Rue de la Paix", "amount", 80),
                Map.of("name", "Carl", "address.city", "Göttingen", "address.street", "Weender Landstraße 1, Hinterhaus", "amount", 42));

        DynamicHeaderAndMergeCellExportHeaderListener headerListener = new DynamicHeaderAndMergeCellExportHeaderListener();
        DynamicHeaderAndMergeCellExportCellListener cellListener = new DynamicHeaderAndMergeCellExportCellListener();
        JobFileIO jobFileIO = new JobFileIO();
        SegmentCache segmentCache = new SegmentCache();
        Map<String, Object> segmentMeta = new HashMap<>();

        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("listeners");
            CellStyle headerStyle = workbook.createCellStyle();
            headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            // Creates every header row up front, indices 0 through height(), because the scan
            // below writes cells into rows by their excelY and getRow would give null for a row
            // not yet created.
            for (int r = 0; r <= header.height(); r++) {
                sheet.createRow(r);
            }

            // Header cells, parents before children: a parent spans its leaves, a leaf reaches the last header row.
            List<HeaderCellImpl> leaves = new ArrayList<>();
            header.scanUp2Down(c -> {
                HeaderCellImpl hc = (HeaderCellImpl) c;
                boolean leaf = hc.cellList() == null;
                int firstRow = hc.getExcelY();
                // A leaf is stretched down to the last header row, while a parent stays on its own
                // row but spans its leaves. For example, with height() 1, a leaf at row 0 merges
                // rows 0 to 1 of its column, and a parent at row 0, column 1 with leafCount 2
                // merges columns 1 to 2 of row 0.
                int lastRow = leaf ? header.height() : firstRow;
                int firstCol = hc.excelX();
                int lastCol = firstCol + hc.leafCount() - 1;
                Cell cell = sheet.getRow(firstRow).createCell(firstCol);
                cell.setCellValue(hc.name());
                cell.setCellStyle(headerStyle);
                // Only a cell covering more than one cell becomes a merged region. A one-column
                // leaf that already sits on the last header row gets none.
                if (lastRow > firstRow || lastCol > firstCol) {
                    sheet.addMergedRegion(new CellRangeAddress(firstRow, lastRow, firstCol, lastCol));
                }
                if (leaf) {
                    leaves.add(hc);
                    // POI counts column width in 1/256 of a character, so a width() of 24 gives
                    // 6144 units.
                    sheet.setColumnWidth(firstCol, hc.width() * 256);
                }
                headerListener.onCell(firstRow, lastRow, firstCol, lastCol, sheet, workbook, hc, segmentMeta,
                        jobFileIO, segmentCache);
            });

            // Data rows: one cell per leaf, valued by the leaf's path.
            int r = header.height() + 1;
            for (Map<String, Object> rowMap : rowList) {
                Row row = sheet.createRow(r++);
                // Data starts on the row after the header. onRow runs for each row before any of
                // its cells exist, and onCell runs after each cell has its value.
                cellListener.onRow(row, sheet, workbook, rowMap, segmentMeta, jobFileIO, segmentCache);
                for (Segment.Header.Cell leaf : leaves) {
                    // Values are looked up by the leaf's path, which the row maps key as text such
                    // as address.city; a key that is absent gives null.
                    Object value = rowMap.get(leaf.path());
                    Cell cell = row.createCell(leaf.excelX());
                    // Numbers become numeric cells, so 80 is stored as 80.0. Anything else, null
                    // included, is written as its string form, so a missing value shows as the
                    // text null.
                    if (value instanceof Number number) {
                        cell.setCellValue(number.doubleValue());
                    } else {
                        cell.setCellValue(String.valueOf(value));
                    }
                    cellListener.onCell(cell, row, sheet, workbook, leaf, value, rowMap, segmentMeta, jobFileIO,
                            segmentCache);
                }
            }

            // A path whose absolute form has no parent skips directory creation. Otherwise missing
            // directories such as target are created before the output stream is opened.
            if (file.toAbsolutePath().getParent() != null) {
                Files.createDirectories(file.toAbsolutePath().getParent());
            }
            try (OutputStream out = Files.newOutputStream(file)) {
                workbook.write(out);
            }
        }
        System.out.println("wrote " + file.toAbsolutePath());
    }
}
