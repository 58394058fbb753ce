package com.teldatro.iohub.sdk.client;

import com.teldatro.iohub.example.StandInSupport;
import com.teldatro.iohub.sdk.client.instream.InstantReadJobFactory;
import com.teldatro.iohub.sdk.client.instream.JobInTaskFlow;
import com.teldatro.iohub.sdk.client.instream.ReadJob;
import com.teldatro.iohub.sdk.client.outstream.RenderJob;
import com.teldatro.iohub.sdk.client.outstream.RenderJobManager;
import com.teldatro.iohub.sdk.model.proto.OutStore;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The read job and the render job against the stand-in: reads through the instant (test) factory; renders through
 * the host's control (as the local-test import endpoint does) and through the instant factory.
 */
class ReadRenderJobTest extends StandInSupport {

    /**
     * Static, so JUnit creates one folder for the whole class.
     */
    @TempDir
    static Path dir;

    @Test
    void readJobStreamsNonEmptyRowsAndFailsOnBadFile() throws Exception {
        final Path xlsx = dir.resolve("fruit.xlsx");
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(xlsx)) {
            final Sheet sheet = workbook.createSheet("fruit");
            // Row 2 holds only empty strings; the stream below skips it, leaving apple and pear.
            final String[][] rows = {{"name", "qty"}, {"apple", "3"}, {"", ""}, {"pear", "5"}};
            for (int r = 0; r < rows.length; r++) {
                final Row row = sheet.createRow(r);
                for (int c = 0; c < 2; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            workbook.write(out);
        }

        // readExcel returns a future of the row stream, waited on for at most 60 seconds.
        final JobInTaskFlow.DataRowStream<?> stream = new InstantReadJobFactory().newJob("/test/read")
                .readExcel(xlsx.toString(), null).get(60, TimeUnit.SECONDS);
        final List<String> seen = new ArrayList<>();
        // Each data row carries header cells, named by the sheet's header text, and data keyed by
        // the same names.
        stream.subscribe((dataRow, context) -> seen.add(dataRow.header("name").name() + "=" + dataRow.data().get("name")
                + "," + dataRow.header("qty").name() + "=" + dataRow.data().get("qty")));
        // Two entries: neither the header row nor the blank row reached the subscriber.
        assertThat(seen).containsExactly("name=apple,qty=3", "name=pear,qty=5");

        final Path bad = Files.write(dir.resolve("bad.xlsx"), "not an excel file".getBytes(StandardCharsets.UTF_8));
        // The failure appears only on get, as an ExecutionException whose message names the file.
        final ReadJob.ReadFuture failed = new InstantReadJobFactory().newJob("/test/read").readExcel(bad.toString(), null);
        assertThatThrownBy(() -> failed.get(60, TimeUnit.SECONDS))
                .isInstanceOf(ExecutionException.class).hasMessageContaining("cannot parse bad.xlsx");
    }

    @Test
    void renderJobGivesUrlOfXlsxAndReportsCancel() throws Exception {
        final RenderJob renderJob = RenderJobManager.newJob(false);
        final OutStore outStore = renderJob.outStore();
        final OutStore.SegmentWriter segment = outStore.createSegment("sheet1");
        // Declares two columns, name and qty; each lambda gets the path and returns a fixed value.
        segment.header().upset(null, "name", p -> 20, p -> "name");
        segment.header().upset(null, "qty", p -> 10, p -> "qty");
        segment.append(Map.of("name", "apple", "qty", 3));
        segment.append(Map.of("name", "pear", "qty", 5));
        segment.commit();
        // The rendered url ends with this name plus .xlsx, as asserted below.
        outStore.fileName("fruit-render");

        // The url is a local file path, opened directly below.
        final String url = renderJob.render2Excel().get(60, TimeUnit.SECONDS);
        assertThat(url).endsWith("fruit-render.xlsx");
        final DataFormatter formatter = new DataFormatter();
        final List<String> rows = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(Path.of(url).toFile())) {
            for (Row row : workbook.getSheetAt(0)) {
                // DataFormatter turns each cell into text, so the qty 3 reads as "3".
                rows.add(formatter.formatCellValue(row.getCell(0)) + "," + formatter.formatCellValue(row.getCell(1)));
            }
        }
        assertThat(rows).containsExactly("name,qty", "apple,3", "pear,5");

        final RenderJob cancelledJob = RenderJobManager.newJob(true);
        // One empty, committed segment is enough to start a render that can be cancelled.
        cancelledJob.outStore().createSegment("sheet1").commit();
        final RenderJob.RenderFuture future = cancelledJob.render2Excel();
        final CompletableFuture<Throwable> heard = new CompletableFuture<>();
        // The listener is set after the render has started and still hears the cancel, with a
        // CancellationException as the error.
        future.setRenderListener((outFileUrl, error) -> heard.complete(error));
        // After cancel, cancelled() is true, get throws CancellationException within one second,
        // and the listener receives the same type.
        future.cancel();
        assertThat(future.cancelled()).isTrue();
        assertThatThrownBy(() -> future.get(1, TimeUnit.SECONDS)).isInstanceOf(CancellationException.class);
        assertThat(heard.get(1, TimeUnit.SECONDS)).isInstanceOf(CancellationException.class);
    }
}
