/*
 * Declares the contract for an output store that hands out segment writers and tracks export
 * statistics. Callers create named segments, optionally with a row size or group, and get a
 * SegmentWriter for each. A writer takes rows as maps or models, plus meta, and has its own
 * commit. Store-level feature flags, group file names, media files and a row capture hang off the
 * store. RuntimeStatImpl is the in-memory counter set behind RuntimeStat; its counters can be
 * updated from several threads.
 */
package com.teldatro.iohub.sdk.model.proto;

import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.OnlyPrivate;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public interface OutStore {
    SegmentWriter createSegment(String name);

    /**
     * The rowSize overloads differ only by an extra int; the group overloads add a group name that
     * SegmentWriter.group() can report back.
     */
    SegmentWriter createSegment(String name, int rowSize);

    SegmentWriter createSegment(String name, String group);

    SegmentWriter createSegment(String name, int rowSize, String group);

    SegmentWriter cloneSegmentExcludeRowData(String name, String target);

    /**
     * A V-segment takes a cap on rows per segment part instead of a row size; nothing here defines
     * how parts are split.
     */
    SegmentWriter createVSegment(String name, int maxRowCountPerSegmentPart);

    SegmentWriter createVSegment(String name, String group, int maxRowCountPerSegmentPart);

    @OnlyPrivate
    void commit();

    @OnlyPrivate
    void close();

    @OnlyPrivate
    Segment segment(Segment.SD sd);

    @OnlyPrivate
    List<Segment.SD> sdList();


    @OnlyPrivate
    @OnlyTest
    CellFile fileOnlyForTest(byte[] data, String filename, String changeId);

    /**
     * Takes the file content as a String, while fileOnlyForTest takes raw bytes; both return a
     * CellFile.
     */
    CellFile drawableFile(String data, String filename, String changeId);

    Media media();

    LimitLogger limitLogger();

    /**
     * Each value is a list of row maps shaped like those given to SegmentWriter.append, and maxRow
     * is passed on to the implementation as the row limit.
     */
    Map<String, List<Map<String, Object>>> capture(int maxRow);

    void fileName(String fileName);

    GroupOperation group(String group);

    @OnlyPrivate
    Stat stat();

    @OnlyPrivate
    RuntimeStat runtimeStat();

    FeatureOperation feature();

    /**
     * Row, segment and byte counters are atomics so concurrent adds are not lost; the volatile
     * fields are plain overwrites where the last write wins.
     */
    public static class RuntimeStatImpl implements RuntimeStat {
        private final AtomicInteger rowCount = new AtomicInteger(0);
        private final AtomicInteger segmentCount = new AtomicInteger(0);
        /**
         * Holds only the most recent name given to segmentAdd; earlier names are not kept
         * anywhere.
         */
        String segment;
        volatile long lastIoTime;
        volatile long byteSize;
        volatile boolean cancelled;
        private final AtomicLong jsonByteSize = new AtomicLong(0);
        private final AtomicLong compressedByteSize = new AtomicLong(0);
        private final AtomicLong maxRowRegionByteSize = new AtomicLong(0);
        /**
         * Filled only by followedSegment and exposed directly by followedSegmentList.
         */
        final List<String> followedSegmentList = new ArrayList<>();


        @Override
        public void rowCountAdd(int added) {
            // No range check: a negative added lowers the count, so adding 3 and then -1 leaves 2.
            this.rowCount.addAndGet(added);
        }

        @Override
        public int rowCount() {
            return this.rowCount.get();
        }

        /**
         * Replaces the current segment name only; segmentCount is not touched here and is raised
         * separately through segmentCountAdd.
         */
        @Override
        public void segmentAdd(String segment) {
            this.segment = segment;
        }

        @Override
        public String currentSegment() {
            return this.segment;
        }

        @Override
        public int segmentCount() {
            return this.segmentCount.get();
        }

        @Override
        public void segmentCountAdd(int added) {
            // Like rowCountAdd, this accepts negative deltas and never resets.
            this.segmentCount.addAndGet(added);
        }

        @Override
        public long lastIoTimeMs() {
            return this.lastIoTime;
        }

        @Override
        public void lastIoTimeMs(long lastIoTimeMs) {
            // Any value overwrites the previous one, so a smaller timestamp written later replaces
            // a larger one.
            this.lastIoTime = lastIoTimeMs;
        }

        /**
         * Overwrites the total, unlike jsonByteSizeAdd and compressedByteSizeAdd, which
         * accumulate.
         */
        @Override
        public void byteSize(long byteSize) {
            this.byteSize = byteSize;
        }

        @Override
        public long byteSize() {
            return this.byteSize;
        }

        @Override
        public boolean cancelled() {
            return this.cancelled;
        }

        /**
         * One-way flag: nothing here sets cancelled back to false.
         */
        @Override
        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public void compressedByteSizeAdd(long byteSize) {
            // Accumulates: two calls with 100 and 50 leave compressedByteSize at 150.
            compressedByteSize.addAndGet(byteSize);
        }

        @Override
        public void jsonByteSizeAdd(long byteSize) {
            jsonByteSize.addAndGet(byteSize);
        }

        @Override
        public long jsonByteSize() {
            return jsonByteSize.get();
        }

        @Override
        public long compressedByteSize() {
            return compressedByteSize.get();
        }

        @Override
        public long maxRowRegionByteSize() {
            return maxRowRegionByteSize.get();
        }

        /**
         * Keeps the largest value ever reported; updateAndGet retries on contention so a
         * concurrent larger value is not lost. Example: 100, then 40, then 250 leaves 100, 100,
         * 250.
         */
        @Override
        public void maxRowRegionByteSize(long maxRowRegionByteSize) {
            this.maxRowRegionByteSize.updateAndGet(operand -> Math.max(operand, maxRowRegionByteSize));
        }

        @Override
        public void followedSegment(String followedSegment) {
            // Duplicates are kept and call order is preserved, so following the same segment twice
            // lists it twice.
            this.followedSegmentList.add(followedSegment);
        }

        /**
         * Returns the live list, not a copy, so changes by the caller show up here.
         */
        @Override
        public List<String> followedSegmentList() {
            return this.followedSegmentList;
        }
    }

    /**
     * Every method is paired as a getter and either a setter or an adder, and RuntimeStatImpl
     * above is the in-memory implementation.
     */
    @OnlyPrivate
    public static interface RuntimeStat {
        void rowCountAdd(int added);

        int rowCount();

        void segmentAdd(String segment);

        String currentSegment();

        int segmentCount();

        void segmentCountAdd(int added);

        long lastIoTimeMs();

        void lastIoTimeMs(long lastIoTimeMs);

        void byteSize(long byteSize);

        long byteSize();

        boolean cancelled();

        void cancel();

        long jsonByteSize();

        void jsonByteSizeAdd(long byteSize);

        long compressedByteSize();

        void compressedByteSizeAdd(long byteSize);

        long maxRowRegionByteSize();

        void maxRowRegionByteSize(long maxRowRegionByteSize);

        void followedSegment(String followedSegment);

        List<String> followedSegmentList();
    }

    @Data
    public static class Stat implements Model {
        private List<SegmentStat> segmentStatList;
    }

    @Data
    public static class SegmentStat implements Model {
        /**
         * Defaults to 0 until set through the generated setter.
         */
        private int rowCount;
    }

    public static interface Media {
        /**
         * The two overloads differ only in the source of the content, a path or a byte array; the
         * other two arguments are the same.
         */
        CellFile media(String path, String ovokey, String entityHashId);

        CellFile media(byte[] data, String ovokey, String entityHashId);

    }

    public static interface GroupOperation {
        /**
         * Same signature as OutStore.fileName, but applies to the group returned by group(name)
         * rather than to the whole store.
         */
        void fileName(String fileName);
    }

    public static interface FeatureOperation {
        /**
         * 是否支持范围合并
         */
        void supportRangeMerge(boolean rangeMerge);

        /**
         * Store-level counterpart of SegmentWriter.FeatureOperation.supportBorder.
         */
        void supportBorder(boolean border);

        @OnlyTest
        void supportParallelism(boolean parallelism);
    }

    /**
     * All flags default to false until set.
     */
    @Data
    public static class Feature implements Model {
        private boolean rangeMerge;
        private boolean border;
        @OnlyTest
        private boolean parallelism;
    }

    @Data
    public static class Group implements Model {
        private String fileName;
    }


    public static interface SegmentWriter {

        /**
         * Three ways to add data: one row map, a list of row maps, or a Model object.
         */
        void append(Map<String, Object> row);

        void append(List<Map<String, Object>> rows);

        void append(Model model);

        /**
         * Meta is a separate map from the row data.
         */
        void meta(Map<String, Object> meta);

        void commit();

        Segment.Remark remark();

        Segment.Title title();

        Segment.Header header();

        String group();

        FeatureOperation feature();

        /**
         * Mirrors OutStore.capture for a single segment, returning just a list of rows.
         */
        List<Map<String, Object>> capture(int maxRow);

        /**
         * Default does nothing, so a writer that does not override this drops the listener without
         * error.
         */
        default void dataCutBeforeListener(DataCutBeforeListener dataCutBeforeListener) {

        }

        ;

        public static interface DataCutBeforeListener {
            /**
             * The listener receives a row count, a head segment it can only read the name of, and
             * a followed segment it can only name.
             */
            void onBefore(int rows, HeadSegmentOperation headSegmentOperation, FollowedSegmentBeforeOperation followedSegmentBeforeOperation);
        }

        public static interface HeadSegmentOperation {
            String name();
        }

        public static interface FollowedSegmentBeforeOperation {
            void name(String name);
        }

        /**
         * Inside SegmentWriter this nested type shadows OutStore.FeatureOperation, so feature()
         * above returns these per-segment options, not the store-level ones.
         */
        public static interface FeatureOperation {
            void supportRangeMerge(boolean rangeMerge);
            void supportBorder(boolean border);

            /**
             * Takes the string to use when a cell value is null or empty.
             */
            void defaultValIfNullOrEmpty(String defaultValIfNullOrEmpty);

            void headerHidden(boolean headerHidden);
        }
    }

}
