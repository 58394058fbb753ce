// Stand-in for the Excel reading and rendering of iohub-work, the worker (not rebuilt here): plain POI, a header row
// of cell names and one row per data row.
package com.teldatro.iohub.standin;

import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.iohub.sdk.model.proto.internal.SegmentImpl;
import com.teldatro.kernel.shared.JSONAccessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Writes sheets to an .xlsx and reads an .xlsx into segments (first row header, later rows data).
 */
public final class StandInExcel {

    /**
     * One sheet to write: its name, the header row, the data rows.
     */
    public record SheetData(String name, List<String> header, List<List<Object>> rows) {
    }

    private StandInExcel() {
    }

    /**
     * A sheet of the segment's rows under its header.
     */
    public static SheetData sheet(Segment segment) {
        return sheet(segment.name(), segment.header(), segment.rowList());
    }

    /**
     * A sheet with one column per leaf cell of the header (in column order, titled by the cell's name, else its
     * path) and one row per data row (the value at the cell's path).
     */
    public static SheetData sheet(String name, Segment.Header header, List<Map<String, Object>> rowList) {
        final List<Segment.Header.Cell> leaves = new ArrayList<>();
        if (header != null) {
            header.scanUp2Down(cell -> {
                if (cell.cellList() == null || cell.cellList().isEmpty()) {
                    leaves.add(cell);
                }
            });
        }
        leaves.sort(Comparator.comparingInt(Segment.Header.Cell::excelX));
        final List<String> names = new ArrayList<>();
        for (Segment.Header.Cell cell : leaves) {
            names.add(cell.name() == null || cell.name().isEmpty() ? cell.path() : cell.name());
        }
        final List<List<Object>> rows = new ArrayList<>();
        if (rowList != null) {
            for (Map<String, Object> row : rowList) {
                final List<Object> values = new ArrayList<>();
                for (Segment.Header.Cell cell : leaves) {
                    values.add(value(row, cell.path()));
                }
                rows.add(values);
            }
        }
        return new SheetData(name, names, rows);
    }

    /**
     * The row's value at a path: the key itself, else the dotted path walked through nested maps.
     */
    @SuppressWarnings("unchecked")
    static Object value(Map<String, Object> row, String path) {
        if (row == null || path == null) {
            return null;
        }
        if (row.containsKey(path)) {
            return row.get(path);
        }
        Object current = row;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<String, Object>) current).get(part);
        }
        return current;
    }

    public static void write(Path file, List<SheetData> sheets) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (SXSSFWorkbook workbook = new SXSSFWorkbook(100);
             OutputStream out = Files.newOutputStream(file)) {
            for (int s = 0; s < sheets.size(); s++) {
                final SheetData data = sheets.get(s);
                String sheetName = WorkbookUtil.createSafeSheetName(data.name() == null ? "sheet" + (s + 1) : data.name());
                if (workbook.getSheet(sheetName) != null) {
                    sheetName = WorkbookUtil.createSafeSheetName((s + 1) + "-" + sheetName);
                }
                final Sheet sheet = workbook.createSheet(sheetName);
                final Row headerRow = sheet.createRow(0);
                for (int c = 0; c < data.header().size(); c++) {
                    headerRow.createCell(c).setCellValue(data.header().get(c));
                }
                for (int r = 0; r < data.rows().size(); r++) {
                    final Row row = sheet.createRow(r + 1);
                    final List<Object> values = data.rows().get(r);
                    for (int c = 0; c < values.size(); c++) {
                        setValue(row.createCell(c), values.get(c));
                    }
                }
            }
            workbook.write(out);
        }
    }

    private static void setValue(Cell cell, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof Number number) {
            cell.setCellValue(number.doubleValue());
        } else if (value instanceof Boolean bool) {
            cell.setCellValue(bool);
        } else if (value instanceof Map || value instanceof List) {
            cell.setCellValue(JSONAccessor.impl().format(value));
        } else {
            cell.setCellValue(String.valueOf(value));
        }
    }

    /**
     * One segment per sheet: the first row names the columns (a blank title takes the column's letter), each later
     * row becomes a row of text values by column name. The header is committed.
     */
    public static List<SegmentImpl> read(Path file) throws IOException {
        final List<SegmentImpl> segments = new ArrayList<>();
        final DataFormatter formatter = new DataFormatter();
        try (InputStream in = Files.newInputStream(file);
             Workbook workbook = WorkbookFactory.create(in)) {
            for (Sheet sheet : workbook) {
                final SegmentImpl segment = new SegmentImpl(sheet.getSheetName(), Math.max(sheet.getLastRowNum(), 1), "default");
                final List<String> names = new ArrayList<>();
                final Row headerRow = sheet.getRow(sheet.getFirstRowNum());
                if (headerRow != null) {
                    for (int c = 0; c < headerRow.getLastCellNum(); c++) {
                        final Cell cell = headerRow.getCell(c);
                        final String title = cell == null ? "" : formatter.formatCellValue(cell).trim();
                        final String name = title.isEmpty() ? CellReference.convertNumToColString(c) : title;
                        names.add(name);
                        segment.header().upset(null, name, p -> 15, p -> name);
                    }
                    for (int r = headerRow.getRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                        final Row row = sheet.getRow(r);
                        final Map<String, Object> data = new LinkedHashMap<>();
                        for (int c = 0; c < names.size(); c++) {
                            final Cell cell = row == null ? null : row.getCell(c);
                            data.put(names.get(c), cell == null ? "" : formatter.formatCellValue(cell));
                        }
                        segment.append(data);
                    }
                }
                segment.commit();
                segments.add(segment);
            }
        }
        return segments;
    }

    /**
     * Reads an NFS segment file as NFSOutStore writes it: lines (gzip-compressed per region when the file starts
     * so), each the JSON list of a region's rows.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> readJsonRows(Path file) throws IOException {
        final List<Map<String, Object>> rows = new ArrayList<>();
        try (InputStream raw = new java.io.BufferedInputStream(Files.newInputStream(file))) {
            raw.mark(2);
            final boolean gzip = raw.read() == 0x1f && raw.read() == 0x8b;
            raw.reset();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    gzip ? new GZIPInputStream(raw) : raw, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.isBlank()) {
                        rows.addAll(JSONAccessor.impl().read(line, List.class));
                    }
                }
            }
        }
        return rows;
    }
}
