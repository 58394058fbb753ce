/*
 * Holds a segment's name, group, header, title, remark, feature, meta and rows in memory. Rows are
 * added with append and read back through rowList, getRow, rowCount or capture. append, size and
 * capture synchronize on the segment, while rowList hands out the live list itself. commit only
 * commits the header.
 */
package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A segment kept in memory with all its rows; sent to the worker as JSON, and read by an import as a ReadableSegment.
 */
@Data
public class SegmentImpl implements Segment, ReadableSegment, Model {
    private String name;
    private String group;
    private HeaderImpl header = new HeaderImpl();
    private TitleImpl title = new TitleImpl();
    private RemarkImpl remark = new RemarkImpl();
    private Feature feature = new Feature();
    /**
     * Set by the writer; null when none was given.
     */
    private Map<String, Object> meta;
    private List<Map<String, Object>> rowList;

    public SegmentImpl() {
        this.rowList = new ArrayList<>();
    }

    /**
     * size is the initial row capacity.
     */
    public SegmentImpl(String name, int size, String group) {
        this.name = name;
        this.group = group;
        // size only sets the list's capacity, so rowCount stays 0 until rows are appended; a
        // negative size makes ArrayList throw.
        this.rowList = new ArrayList<>(size);
    }

    public synchronized void append(Map<String, Object> row) {
        rowList.add(row);
    }

    public synchronized int size() {
        return rowList.size();
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String group() {
        return group;
    }

    @Override
    public Segment.Header header() {
        return header;
    }

    @Override
    public Segment.Title title() {
        return title;
    }

    @Override
    public Segment.Remark remark() {
        return remark;
    }

    @Override
    public Feature feature() {
        return feature;
    }

    @Override
    public Map<String, Object> meta() {
        return meta;
    }

    @Override
    public List<Map<String, Object>> rowList() {
        return rowList;
    }

    @Override
    public Map<String, Object> getRow(int row) {
        // Throws IndexOutOfBoundsException for a row outside 0 to rowCount() - 1, and unlike
        // append it takes no lock.
        return rowList.get(row);
    }

    @Override
    public int rowCount() {
        return rowList.size();
    }

    @Override
    public synchronized List<Map<String, Object>> capture(int maxRow) {
        // Copies at most maxRow rows: maxRow 10 on 4 rows gives 4; a negative maxRow makes subList
        // throw.
        return new ArrayList<>(rowList.subList(0, Math.min(maxRow, rowList.size())));
    }

    @Override
    public void commit() {
        header.commit();
    }
}
