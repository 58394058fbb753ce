package com.teldatro.iohub.example;

import com.teldatro.kernel.shared.JSONAccessor;

import java.io.ByteArrayOutputStream;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The only-test export and import endpoints, run by the example flows against the stand-in worker.
 */
class LocalTestEndpointsTest extends StandInSupport {

    /**
     * Base path of both submit endpoints; TestRestTemplate resolves this relative path against the
     * host's random port.
     */
    private static final String ONLY_TEST = "/feign/iohub-job/processing/only-test";

    @Autowired
    private TestRestTemplate restTemplate;

    @Test
    void localExportAnswersTheXlsxOfTheFlowsRows() throws Exception {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The export answer is JSON with success and data.url. The url is opened as a local path,
        // so the exported file is written on this machine's disk. With count 2 and prefix item,
        // the asserted rows are item-1 and item-2, numbered 1 and 2.
        final Map<String, Object> result = answer(restTemplate.postForObject(ONLY_TEST + "/export/submit", new HttpEntity<>(
                "{\"uri\":\"/example/export\",\"paramMap\":{\"count\":2,\"prefix\":\"item\"}}", headers), String.class));
        assertThat(result.get("success")).isEqualTo(true);
        assertThat(xlsxRows(Paths.get((String) ((Map<?, ?>) result.get("data")).get("url")))).containsExactly(
                List.of("no", "name", "qty"), List.of("1", "item-1", "10"), List.of("2", "item-2", "20"));
    }

    @Test
    void localImportAnswersTheReplyFileAndWithPreviewTheErrorSheet() throws Exception {
        // Without preview, data is the path of a reply file with one row per replied source row.
        // Apple is row 0 and succeeds; pear is row 1 and fails on "many". So fromRow and toRow
        // count data rows from 0 after the header, and the header-only sheet adds no reply row.
        final Map<String, Object> plain = importUpload("/example/import", "NONE");
        assertThat(plain.get("success")).isEqualTo(true);
        assertThat(xlsxRows(Paths.get((String) plain.get("data")))).containsExactly(
                List.of("segment", "fromRow", "toRow", "result", "desc"),
                List.of("0", "0", "0", "SUCCESS", "imported"),
                List.of("0", "1", "1", "FAIL", "qty is not a number: many"));

        // Both uris are switched on here; the finally below switches both off even when an
        // assertion in between fails.
        setPreview("/example/import", true);
        setPreview("/test/import/silent", true);
        try {
            final Map<String, Object> preview = importUpload("/example/import", "NONE");
            assertThat(preview.get("success")).isEqualTo(true);
            // With preview, data is instead the uploaded sheet with an error column put first,
            // filled with each row's reply desc.
            final List<List<String>> rows = xlsxRows(Paths.get((String) preview.get("data")));
            // startsWith, because columns after the first three are not pinned down.
            assertThat(rows.get(0)).startsWith("error", "name", "qty");
            assertThat(rows.subList(1, rows.size())).extracting(row -> row.subList(0, 3)).containsExactly(
                    List.of("imported", "apple", "3"), List.of("qty is not a number: many", "pear", "many"));

            // a flow that replies to no row: the sheet has the rows and no error
            final Map<String, Object> silent = importUpload("/test/import/silent", "NONE");
            assertThat(silent.get("success")).isEqualTo(true);
            // A flow that replies to nothing still yields the preview sheet; its error cells read
            // as empty strings.
            assertThat(xlsxRows(Paths.get((String) silent.get("data")))).extracting(row -> row.subList(0, 3))
                    .containsExactly(List.of("error", "name", "qty"), List.of("", "apple", "3"), List.of("", "pear", "many"));
        } finally {
            setPreview("/example/import", false);
            setPreview("/test/import/silent", false);
        }

        // An unknown uri is answered in the JSON message instead of failing the HTTP call. Flows
        // are Spring beans named by their uri, as @Component("/test/export/slow") shows.
        assertThat(importUpload("/no/such/flow", "NONE").get("message")).isEqualTo("cannot find spring bean: /no/such/flow");
    }

    /**
     * Uploads a sheet (name, qty) of apple 3 and pear many, and a sheet with a header only, signed in as alice.
     */
    private Map<String, Object> importUpload(String uri, String dataExistStrategy) throws Exception {
        // Builds the upload in memory. The "fruits" sheet has a header name, qty and two rows, and
        // pear's qty "many" is not a number. The "empty" sheet holds only a header cell.
        final ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            final Sheet sheet = workbook.createSheet("fruits");
            final String[][] cells = {{"name", "qty"}, {"apple", "3"}, {"pear", "many"}};
            for (int r = 0; r < cells.length; r++) {
                final Row row = sheet.createRow(r);
                row.createCell(0).setCellValue(cells[r][0]);
                row.createCell(1).setCellValue(cells[r][1]);
            }
            workbook.createSheet("empty").createRow(0).createCell(0).setCellValue("name");
            workbook.write(xlsx);
        }
        final MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("uri", uri);
        // Sent as a JSON text part next to the uri and the strategy.
        parts.add("params", "{\"qtyColumn\":\"qty\"}");
        parts.add("dataExistStrategy", dataExistStrategy);
        // The anonymous subclass gives the part a filename. Without one, Spring's form converter
        // writes a ByteArrayResource with no filename, so the endpoint would not receive it as an
        // uploaded file.
        parts.add("file", new ByteArrayResource(xlsx.toByteArray()) {
            @Override
            public String getFilename() {
                return "fruits.xlsx";
            }
        });
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // Carries the user name "alice" in the ovo-authorization header; this is the sign-in the
        // javadoc refers to.
        headers.set("ovo-authorization", "alice");
        return answer(restTemplate.postForObject(ONLY_TEST + "/import/submit", new HttpEntity<>(parts, headers), String.class));
    }

    /**
     * Sets jobMeta.preview of the uri's test tasks at the stand-in worker.
     */
    private static void setPreview(String uri, boolean preview) {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        new RestTemplate().postForObject("http://127.0.0.1:" + port() + "/iohub-work/test/jobMeta?uri=" + uri,
                new HttpEntity<>("{\"preview\":" + preview + "}", headers), String.class);
    }

    private static Map<String, Object> answer(String json) {
        // Parses the answer body into a map, from which the tests read success, data and message.
        return JSONAccessor.impl().read(json);
    }
}
