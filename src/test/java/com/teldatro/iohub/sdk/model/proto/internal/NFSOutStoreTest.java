/*
 * Checks NFSOutStore, which writes each segment's rows to a file under a temporary directory, one
 * line of JSON array for every region of regionRowCount rows, gzipped when compressed is set. The
 * tests commit and close the store, read the file back, and compare the runtime stats with the
 * byte counts actually on disk. The second test turns on the client-side data cut and expects the
 * rows spread over the head segment and its followed segments, with the header kept in each.
 */
package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.model.proto.OutStore;
import com.teldatro.iohub.sdk.model.proto.Segment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The NFS store: rows in regions of regionRowCount rows (plain or gzip per region) with the byte counters kept,
 * and the client-side data cut into followed segments.
 */
class NFSOutStoreTest {

    /**
     * JUnit gives each test a fresh directory here and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void rowsGoToFilesInRegions() throws Exception {
        // The same checks run once plain and once gzipped, each in its own subdirectory, "c-false"
        // or "c-true".
        for (boolean compressed : new boolean[]{false, true}) {
            // Regions of 3 rows, no data cut and a maxRows of 0.
            final NFSOutStore store = store(dir.resolve("c-" + compressed), 3, compressed, false, 0);
            final OutStore.SegmentWriter writer = store.createSegment("s");
            writer.header().upset(null, "no", null);
            final List<Map<String, Object>> rows = rows(7);
            // Four rows fill one region of 3 and leave 1 pending; the writer's capture returns all
            // 4 even so.
            writer.append(rows.subList(0, 4));
            assertThat(writer.capture(10)).as("written region and pending rows").isEqualTo(rows.subList(0, 4));
            assertThat(store.capture(10)).as("only committed segments").isEmpty();
            writer.append(rows.subList(4, 7));
            writer.commit();
            store.commit();
            // The store is closed before its files are read back.
            store.close();

            final Segment.SD sd = store.sdList().get(0);
            assertThat(sd.isMemory()).isFalse();
            assertThat(sd.getRowCount()).isEqualTo(7);
            final Path file = Paths.get(sd.getUrl());
            final byte[] bytes = Files.readAllBytes(file);
            // The gzip file is inflated whole, so the line checks below apply to the JSON in both
            // runs.
            final byte[] json = compressed ? new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes() : bytes;
            final List<String> lines = new String(json, StandardCharsets.UTF_8).lines().toList();
            // Seven rows in regions of 3 give lines of 3, 3 and 1 rows; the last line holds only
            // row 6.
            assertThat(lines).as("regions of 3, 3 and 1 rows").hasSize(3);
            assertThat(lines.get(2)).isEqualTo("[{\"no\":6}]");
            // 0x1f 0x8b are the gzip magic bytes, expected at the file start only in the
            // compressed run.
            assertThat(bytes[0] == (byte) 0x1f && bytes[1] == (byte) 0x8b).isEqualTo(compressed);

            final OutStore.RuntimeStat stat = store.runtimeStat();
            assertThat(stat.rowCount()).isEqualTo(7);
            // byteSize is the file size and jsonByteSize is the inflated size; compressedByteSize
            // is 0 in the plain run. The largest region is smaller than the whole file, which
            // holds three regions.
            assertThat(stat.byteSize()).isEqualTo(bytes.length);
            assertThat(stat.jsonByteSize()).isEqualTo(json.length);
            assertThat(stat.compressedByteSize()).isEqualTo(compressed ? bytes.length : 0);
            assertThat(stat.maxRowRegionByteSize()).isPositive().isLessThan(bytes.length);

            // segment(sd) reads all seven rows back from the file, in order.
            assertThat(store.segment(sd).rowList()).isEqualTo(rows);
            assertThat(store.capture(2)).isEqualTo(Map.of("s", rows.subList(0, 2)));
            // The file named by getFileIOUrl lists sdList together with each segment's file url.
            assertThat(Files.readString(Paths.get(store.getFileIOUrl()))).contains("\"sdList\"", sd.getUrl());
        }
    }

    @Test
    void clientDataCutGoesOnInFollowedSegments() {
        // The cut is on with maxRows 4, and regions are large enough that the cut, not the region
        // size, splits the rows.
        final NFSOutStore store = store(dir, 1000, false, true, 4);
        final OutStore.SegmentWriter writer = store.createSegment("s");
        writer.header().upset(null, "no", null);
        final List<Integer> cutAt = new ArrayList<>();
        // Called before each cut with the number of rows written so far, the head segment and the
        // followed one; at 8 rows it renames the third segment.
        writer.dataCutBeforeListener((rows, head, followed) -> {
            cutAt.add(rows);
            if (rows == 8) {
                followed.name(head.name() + "-last");
            }
        });
        final List<Map<String, Object>> rows = rows(10);
        rows.forEach(writer::append);
        writer.commit();
        store.commit();
        store.close();

        assertThat(cutAt).containsExactly(4, 8);
        // 10 rows cut at 4 and at 8 give segments of 4, 4 and 2 rows; the second keeps the default
        // name "s_1", and the third takes the listener's name, "s-last".
        assertThat(store.sdList()).extracting(Segment.SD::getName).containsExactly("s", "s_1", "s-last");
        assertThat(store.sdList()).extracting(Segment.SD::getRowCount).containsExactly(4, 4, 2);
        assertThat(store.runtimeStat().followedSegmentList()).containsExactly("default:s_1", "default:s-last");
        assertThat(store.runtimeStat().segmentCount()).isEqualTo(3);
        final List<Map<String, Object>> back = new ArrayList<>();
        for (Segment.SD sd : store.sdList()) {
            final Segment segment = store.segment(sd);
            // Each followed segment carries the head's header, and the rows read back in segment
            // order equal the input.
            assertThat(segment.header().leafProperties()).containsExactly("no");
            back.addAll(segment.rowList());
        }
        assertThat(back).isEqualTo(rows);
    }

    private static NFSOutStore store(Path path, int regionRowCount, boolean compressed, boolean cut, int maxRows) {
        final RowTransLogConfig config = new RowTransLogConfig();
        config.setRegionRowCount(regionRowCount);
        config.setCompressed(compressed);
        final NFSOutStore store = new NFSOutStore(path.toString(), 1, config, cut, maxRows);
        // The store's limit log lines are discarded here.
        store.setLimitLogger(line -> {
        });
        return store;
    }

    /**
     * Makes count rows, each a map from "no" to its index, 0 to count-1.
     */
    private static List<Map<String, Object>> rows(int count) {
        final List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            rows.add(Map.of("no", i));
        }
        return rows;
    }
}
