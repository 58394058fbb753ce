/*
 * Output store contract: callers open typed segment writers, append map, list or model bodies and
 * metadata, and commit each writer. The store itself can be committed, closed and given a file
 * name, and it returns segments by descriptor.
 */
package com.teldatro.iohub.sdk.client;

import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.kernel.shared.Model;

import java.util.List;
import java.util.Map;

public interface OutStore {

    SegmentWriter createSegment(final String type);

    /**
     * The createSegment overloads differ only in the optional batch number and extension
     * arguments.
     */
    SegmentWriter createSegment(final String type, final int batch);

    SegmentWriter createSegment(final String type, final String ext);

    SegmentWriter createSegment(final String type, final int batch, final String ext);

    void commit();

    void close();

    Segment segment(final Segment.SD sd);

    List<Segment.SD> sdList();

    void fileName(String fileName);

    interface SegmentWriter {

        void append(Map<String, Object> body);

        void append(List<Map<String, Object>> bodyList);

        void append(Model model);

        void meta(Map<String, Object> meta);

        void commit();

        Segment.Header header();
    }
}
