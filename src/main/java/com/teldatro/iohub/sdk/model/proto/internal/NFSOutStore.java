package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.kernel.shared.DBOpeException;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Keeps each segment's rows in a file under path instead of memory. A file is a run of regions of
 * regionRowCount rows, each region one line holding the JSON list of its rows, gzip-compressed per
 * region when the config says so. With client data cut on, a segment that passes
 * maxRowCountPerSegmentAtClientDataCut rows goes on in followed segments of the same header. The
 * store-level state and operations (file name, groups, feature, stats, logger, the committed
 * segments and their lookup, capture and clone) are the in-memory store's; close also writes the
 * store's meta file (getFileIOUrl) for the worker.
 */
public class NFSOutStore extends InMemoryOutStore {

    private final String path;

    private final RowTransLogConfig rowTransLogConfig;

    private final boolean clientDataCut;

    private final int maxRowCountPerSegmentAtClientDataCut;

    /**
     * Every log opened, committed or not, so close releases them all.
     */
    private final List<RowTransLog> rowTransLogList = new ArrayList<>();

    /**
     * Bytes of all segment files together.
     */
    private final AtomicLong byteSize = new AtomicLong();

    private int fileIndex;

    public NFSOutStore(String path, int size, RowTransLogConfig rowTransLogConfig,
                       boolean clientDataCut, int maxRowCountPerSegmentAtClientDataCut) {
        super(size);
        this.path = path;
        this.rowTransLogConfig = rowTransLogConfig;
        this.clientDataCut = clientDataCut;
        this.maxRowCountPerSegmentAtClientDataCut = maxRowCountPerSegmentAtClientDataCut;
    }

    @Override
    public SegmentWriter createSegment(String name, int rowSize, String group) {
        check();
        if (Util.isEmpty(group)) {
            throw new IllegalArgumentException("group is empty");
        }
        getGroupMap().putIfAbsent(group, new Group());
        SegmentWriterImpl segmentWriter = new SegmentWriterImpl(newSegment(name, group));
        runtimeStat.segmentAdd(group + ":" + name);
        runtimeStat.segmentCountAdd(1);
        limitLogger.log("create segment " + group + ":" + name);
        return segmentWriter;
    }

    /**
     * A new segment with its own file, segment-N.rows under path.
     */
    private synchronized NFSSegment newSegment(String name, String group) {
        try {
            Files.createDirectories(Paths.get(path));
        } catch (IOException e) {
            throw Util.convert2RuntimeException(e);
        }
        String url = path + "/segment-" + (fileIndex++) + ".rows";
        RegionRowTransLog rowTransLog = new RegionRowTransLog(new File(url));
        rowTransLogList.add(rowTransLog);
        return new NFSSegment(name, group, url, rowTransLog);
    }

    /**
     * Commits the segments, closes every segment file and writes the store's meta file.
     */
    @Override
    public void close() {
        super.close();
        synchronized (this) {
            for (RowTransLog rowTransLog : rowTransLogList) {
                try {
                    rowTransLog.close();
                } catch (IOException e) {
                    throw Util.convert2RuntimeException(e);
                }
            }
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("fileName", getFileName());
        meta.put("groupMap", getGroupMap());
        meta.put("feature", getFeature());
        meta.put("sdList", sdList());
        try {
            Util.writeAtomic(new File(getFileIOUrl()), Util.utf8(JSONAccessor.impl().format(meta)));
        } catch (IOException e) {
            throw Util.convert2RuntimeException(e);
        }
    }

    @Override
    public List<Segment.SD> sdList() {
        List<Segment.SD> sdList = new ArrayList<>(segmentList.size());
        for (Segment s : segmentList) {
            NFSSegment segment = (NFSSegment) s;
            Segment.SD sd = new Segment.SD();
            sd.setMemory(false);
            sd.setName(segment.name());
            sd.setGroup(segment.group());
            sd.setUrl(segment.url);
            sd.setMeta(segment.meta());
            sd.setRowCount(segment.rowCount);
            sdList.add(sd);
        }
        return sdList;
    }

    public String getPath() {
        return path;
    }

    /**
     * The store's meta file, written by close.
     */
    public String getFileIOUrl() {
        return path + "/file-io.json";
    }

    /**
     * A segment whose rows lie in its file; name, group, header, title, remark, feature and meta are
     * the in-memory segment's.
     */
    private static class NFSSegment extends SegmentImpl {
        private final String url;
        private final RowTransLog rowTransLog;
        private int rowCount;

        NFSSegment(String name, String group, String url, RowTransLog rowTransLog) {
            super(name, 0, group);
            this.url = url;
            this.rowTransLog = rowTransLog;
        }

        @Override
        public synchronized void append(Map<String, Object> row) {
            rowTransLog.append(row);
            rowCount++;
        }

        @Override
        public synchronized int size() {
            return rowCount;
        }

        @Override
        public List<Map<String, Object>> rowList() {
            return rowTransLog.capture(Integer.MAX_VALUE);
        }

        @Override
        public List<Map<String, Object>> capture(int maxRow) {
            return rowTransLog.capture(maxRow);
        }
    }

    /**
     * Writes a segment's rows to its file in regions of regionRowCount rows and keeps the store's
     * byte counters.
     */
    private class RegionRowTransLog implements RowTransLog {
        private final File file;
        private final List<Map<String, Object>> region = new ArrayList<>();
        private FileOutputStream out;
        private long fileByteSize;
        private boolean closed;

        RegionRowTransLog(File file) {
            this.file = file;
        }

        @Override
        public synchronized void fsync() throws DBOpeException {
            try {
                writeRegion();
                if (out != null) {
                    out.getFD().sync();
                }
            } catch (IOException e) {
                throw new DBOpeException("cannot sync " + file + ": " + e.getMessage(), e);
            }
        }

        @Override
        public synchronized void append(Map<String, Object> rowData) {
            region.add(rowData);
            if (region.size() >= rowTransLogConfig.getRegionRowCount()) {
                try {
                    writeRegion();
                } catch (IOException e) {
                    throw new DBOpeException("cannot write " + file + ": " + e.getMessage(), e);
                }
            }
        }

        @Override
        public void append(List<Map<String, Object>> rowDataList) {
            for (Map<String, Object> rowData : rowDataList) {
                append(rowData);
            }
        }

        @Override
        public synchronized long byteSize() {
            return fileByteSize;
        }

        /**
         * The rows written so far, then those of the region not yet written.
         */
        @Override
        @SuppressWarnings("unchecked")
        public synchronized List<Map<String, Object>> capture(int adviseRowCount) {
            List<Map<String, Object>> rows = new ArrayList<>();
            if (fileByteSize > 0) {
                try (InputStream in = Files.newInputStream(file.toPath());
                     BufferedReader reader = new BufferedReader(new InputStreamReader(
                             rowTransLogConfig.isCompressed() ? new GZIPInputStream(in) : in, StandardCharsets.UTF_8))) {
                    String line;
                    while (rows.size() < adviseRowCount && (line = reader.readLine()) != null) {
                        rows.addAll(JSONAccessor.impl().read(line, List.class));
                    }
                } catch (IOException e) {
                    throw new DBOpeException("cannot read " + file + ": " + e.getMessage(), e);
                }
            }
            rows.addAll(region);
            return new ArrayList<>(rows.subList(0, Math.min(adviseRowCount, rows.size())));
        }

        @Override
        public synchronized void close() throws IOException {
            if (closed) {
                return;
            }
            writeRegion();
            // Opened here when no row came, so even an empty segment has its file.
            if (out == null) {
                out = new FileOutputStream(file, true);
            }
            out.close();
            closed = true;
        }

        /**
         * Writes the pending rows as one region: a line of their JSON list, gzip-compressed when
         * configured.
         */
        private void writeRegion() throws IOException {
            if (region.isEmpty()) {
                return;
            }
            if (closed) {
                throw new IllegalStateException("closed: " + file);
            }
            byte[] json = Util.utf8(JSONAccessor.impl().format(region) + "\n");
            byte[] data = json;
            runtimeStat.jsonByteSizeAdd(json.length);
            if (rowTransLogConfig.isCompressed()) {
                ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(compressed)) {
                    gzip.write(json);
                }
                data = compressed.toByteArray();
                runtimeStat.compressedByteSizeAdd(data.length);
            }
            if (out == null) {
                out = new FileOutputStream(file, true);
            }
            out.write(data);
            out.flush();
            region.clear();
            fileByteSize += data.length;
            runtimeStat.maxRowRegionByteSize(data.length);
            runtimeStat.byteSize(byteSize.addAndGet(data.length));
            runtimeStat.lastIoTimeMs(System.currentTimeMillis());
        }
    }

    /**
     * The writer of one segment; header, title, remark, feature and the checks are the in-memory
     * writer's, on the head segment. With client data cut on, the rows past
     * maxRowCountPerSegmentAtClientDataCut go to a followed segment (committed head, then the
     * followed ones in turn) that shares the head's header, title, remark, feature and meta.
     */
    private class SegmentWriterImpl extends InMemoryOutStore.SegmentWriterImpl {
        private final NFSSegment head;
        private NFSSegment segment;
        private int rowCount;
        private int followedCount;
        private DataCutBeforeListener dataCutBeforeListener;

        SegmentWriterImpl(NFSSegment segment) {
            super(segment);
            this.head = segment;
            this.segment = segment;
        }

        @Override
        public synchronized void append(Map<String, Object> data) {
            check();
            append0(data);
            runtimeStat.rowCountAdd(1);
            runtimeStat.lastIoTimeMs(System.currentTimeMillis());
        }

        @Override
        public synchronized void append(List<Map<String, Object>> data) {
            check();
            for (Map<String, Object> datum : data) {
                append0(datum);
            }
            runtimeStat.rowCountAdd(data.size());
            runtimeStat.lastIoTimeMs(System.currentTimeMillis());
        }

        private void append0(Map<String, Object> data) {
            if (clientDataCut && maxRowCountPerSegmentAtClientDataCut > 0
                    && segment.size() >= maxRowCountPerSegmentAtClientDataCut) {
                cut();
            }
            segment.append(data);
            rowCount++;
        }

        /**
         * Commits the current segment and goes on in a followed one, named head + "_" + N unless the
         * listener names it.
         */
        private void cut() {
            String[] followedName = {head.name() + "_" + (followedCount + 1)};
            if (dataCutBeforeListener != null) {
                dataCutBeforeListener.onBefore(rowCount, head::name, name -> followedName[0] = name);
            }
            commitSegment();
            NFSSegment followed = newSegment(followedName[0], head.group());
            followed.setHeader(head.getHeader());
            followed.setTitle(head.getTitle());
            followed.setRemark(head.getRemark());
            followed.setFeature(head.getFeature());
            followed.setMeta(head.getMeta());
            segment = followed;
            followedCount++;
            runtimeStat.followedSegment(followed.group() + ":" + followed.name());
            runtimeStat.segmentAdd(followed.group() + ":" + followed.name());
            runtimeStat.segmentCountAdd(1);
            limitLogger.log("create followed segment " + followed.group() + ":" + followed.name() + " after " + rowCount + " rows");
        }

        /**
         * Writes out the current segment and makes it visible through the store.
         */
        private void commitSegment() {
            segment.rowTransLog.fsync();
            segment.commit();
            SegmentStat segmentStat = new SegmentStat();
            segmentStat.setRowCount(segment.size());
            synchronized (NFSOutStore.this) {
                segmentList.add(segment);
                if (stat.getSegmentStatList() == null) {
                    stat.setSegmentStatList(new ArrayList<>());
                }
                stat.getSegmentStatList().add(segmentStat);
            }
        }

        @Override
        public void meta(Map<String, Object> meta) {
            head.setMeta(meta);
            segment.setMeta(meta);
        }

        @Override
        public synchronized void commit() {
            if (committed) {
                return;
            }
            commitSegment();
            committed = true;
        }

        @Override
        public List<Map<String, Object>> capture(int n) {
            return segment.capture(n);
        }

        @Override
        public void dataCutBeforeListener(DataCutBeforeListener dataCutBeforeListener) {
            this.dataCutBeforeListener = dataCutBeforeListener;
        }
    }
}
