/*
 * Checks the convert-file and watermark request builders: each chained call records a value, and
 * build() returns a TaskCreatedRequestImpl whose task uri and parameter map are compared whole. A
 * convert request's map is expected to carry localStorage=true, which no call sets, while a
 * watermark map has no such entry. The session token set on a builder is kept on the request, not
 * in the map.
 */
package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.model.proto.ModuleUri;
import com.teldatro.iohub.sdk.model.proto.Watermark;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The convert-file and watermark builders: build() gives the task's uri and its parameters as a map.
 */
class RequestBuildersTest {

    @Test
    void office2PdfTakesItsFilesAndTheRequestIds() {
        // Each file call adds a url and type pair to fileList in call order, and groupId and
        // userId go into the map.
        TaskCreatedRequestImpl r = (TaskCreatedRequestImpl) new ConvertFileImpl().office2Pdf()
                .sessionToken("t").groupId(1).userId(2)
                .file("u1", "docx").file("u2", "xlsx").callbackUrl("cb").extParams(Map.of("k", "v"))
                .build();

        assertThat(r.getUri()).isEqualTo("office2pdf");
        assertThat(r.getSessionToken()).isEqualTo("t");
        assertThat(r.getParamMap()).isEqualTo(Map.of(
                "fileList", List.of(Map.of("url", "u1", "fileType", "docx"), Map.of("url", "u2", "fileType", "xlsx")),
                "callbackUrl", "cb", "extParams", Map.of("k", "v"), "groupId", 1, "userId", 2, "localStorage", true));
    }

    @Test
    void videoCodecKeepsOneFileAndTheGivenUri() {
        // Here the second file call replaces the first, and the map keeps a single "file" entry;
        // with groupId never set, the map holds groupId mapped to null.
        TaskCreatedRequestImpl r = (TaskCreatedRequestImpl) new ConvertFileImpl().videoCodec(ModuleUri.VIDEO_CODEC)
                .file("u1", "avi").file("u2", "mp4").build();

        assertThat(r.getUri()).isEqualTo("videoCodec");
        assertThat(r.getParamMap()).containsEntry("file", Map.of("url", "u2", "fileType", "mp4"))
                .containsEntry("localStorage", true).containsEntry("groupId", null);
    }

    @Test
    void watermarkTakesItsConfigAndFiles() {
        // The watermark map carries waterConfigRef and exportName alongside the files, ids and
        // extParams, with no localStorage entry.
        TaskCreatedRequestImpl r = (TaskCreatedRequestImpl) Watermark.get().open()
                .moduleUri(ModuleUri.WATERMARK).groupId(3).userId(4)
                .file("u", "pdf").waterConfigRef("ref").exportName("out.pdf").extParams(Map.of("a", 1))
                .build();

        assertThat(r.getUri()).isEqualTo("watermark");
        assertThat(r.getParamMap()).isEqualTo(Map.of(
                "fileList", List.of(Map.of("url", "u", "fileType", "pdf")), "waterConfigRef", "ref",
                "exportName", "out.pdf", "extParams", Map.of("a", 1), "groupId", 3, "userId", 4));
    }
}
