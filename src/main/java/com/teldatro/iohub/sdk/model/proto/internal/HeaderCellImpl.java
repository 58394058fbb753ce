package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.model.proto.CellDataType;
import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;

/**
 * One node of the header tree. level and excelY start equal; commit sets leafCount, position,
 * excelX and moves excelY up under virtual cells.
 */
@Data
public class HeaderCellImpl implements Segment.Header.Cell, Model {
    private String property;
    /**
     * The properties from the top cell down to this one, joined with dots.
     */
    private String path;
    /**
     * Display name.
     */
    private String name;
    private String i18Key;
    private String tip;
    private int width;
    private CellDataType cellType;
    /**
     * Depth in the tree, 0 for top cells.
     */
    private int level;
    /**
     * A virtual cell takes no header row of its own: its children sit in its row.
     */
    private boolean virtual;
    /**
     * Children, null until the first one is added.
     */
    private List<HeaderCellImpl> cellList;

    /**
     * Number of leaf columns under this cell, 1 for a leaf.
     */
    private int leafCount;
    /**
     * First column of this cell.
     */
    private int position;
    private int excelX;
    private int excelY;

    private Segment.HeaderFeature headerFeature = new Segment.HeaderFeature();
    private Segment.HeaderPartFeature headerPartFeature = new Segment.HeaderPartFeature();

    /**
     * Counts the leaves under this cell and stores each child's count on the way.
     */
    public int calLeafCount() {
        if (cellList == null || cellList.isEmpty()) {
            return 1;
        }
        int count = 0;
        for (HeaderCellImpl cell : cellList) {
            int c = cell.calLeafCount();
            cell.setLeafCount(c);
            count += c;
        }
        return count;
    }

    /**
     * Places this cell at column position and its children side by side from there. Needs the
     * leaf counts.
     */
    public void calPosition(int position) {
        this.position = position;
        this.excelX = position;
        if (cellList == null) {
            return;
        }
        int p = position;
        for (HeaderCellImpl cell : cellList) {
            cell.calPosition(p);
            p += cell.getLeafCount();
        }
    }

    /**
     * Puts this cell at row y. Children go one row lower, or into the same row when this cell is
     * virtual.
     */
    public void shiftUpY(int y, boolean virtual) {
        this.excelY = y;
        if (cellList == null) {
            return;
        }
        int childY = virtual ? y : y + 1;
        for (HeaderCellImpl cell : cellList) {
            cell.shiftUpY(childY, cell.isVirtual());
        }
    }

    /**
     * True when no cell of this subtree lies in row height - i + 1 or below, so the header can
     * lose its i-th row from the bottom.
     */
    public boolean matchYInAllTopCell(int i, int height) {
        if (excelY > height - i) {
            return false;
        }
        if (cellList == null) {
            return true;
        }
        for (HeaderCellImpl cell : cellList) {
            if (!cell.matchYInAllTopCell(i, height)) {
                return false;
            }
        }
        return true;
    }

    public int level() {
        return level;
    }

    public int leafCount() {
        return leafCount;
    }

    @Override
    public String path() {
        return path;
    }

    @Override
    public String property() {
        return property;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public int width() {
        return width;
    }

    @Override
    public CellDataType cellType() {
        return cellType;
    }

    @Override
    public int excelX() {
        return excelX;
    }

    @Override
    public List<HeaderCellImpl> cellList() {
        return cellList;
    }

    @Override
    public Segment.HeaderFeature feature() {
        return headerFeature;
    }

    @Override
    public Segment.HeaderPartFeature headerPartFeature() {
        return headerPartFeature;
    }
}
