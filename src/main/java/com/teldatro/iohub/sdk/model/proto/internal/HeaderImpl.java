/*
 * Builds a tree of header columns and lays it out. Each cell is addressed by a dotted path of
 * properties, such as "order.items.price", and the top-level cells sit in cellList. Cells are
 * added or updated through the upset family, either by hand or by reflecting over a model class in
 * all, and the i18n, width and feature operations then decorate them. commit must run after the
 * tree is complete. It fixes leaf counts, column positions, maxHeadIndex and deltaY, and after it
 * root, delete and every upset call throw. Walks over the tree run breadth-first through
 * scanUp2Down, while func recurses depth-first.
 */
package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.model.proto.CellDataType;
import com.teldatro.iohub.sdk.model.proto.CellDef;
import com.teldatro.iohub.sdk.model.proto.CellValue;
import com.teldatro.iohub.sdk.model.proto.CellVirtual;
import com.teldatro.iohub.sdk.model.proto.ExcludeInHeader;
import com.teldatro.iohub.sdk.model.proto.FontDef;
import com.teldatro.iohub.sdk.model.proto.HeaderDef;
import com.teldatro.iohub.sdk.model.proto.HorizontalAlignment;
import com.teldatro.iohub.sdk.model.proto.HyperlinkDef;
import com.teldatro.iohub.sdk.model.proto.ImageDrawDef;
import com.teldatro.iohub.sdk.model.proto.MergeDef;
import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.iohub.sdk.model.proto.TextDef;
import com.teldatro.iohub.sdk.model.proto.VerticalAlignment;
import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.Util;
import lombok.Data;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

@Data
public class HeaderImpl implements Segment.Header, Model {

    /**
     * Set once by commit and cleared nowhere here; root, delete and upset0 refuse changes while it
     * is true.
     */
    private boolean committed;
    /**
     * Set by fixed() or by a HeaderDef with fixed on; the modification guards test committed, not
     * this flag.
     */
    private boolean fixed;

    /**
     * Top-level cells in column order; commit places them left to right in this order, and each
     * one holds its own children.
     */
    private final List<HeaderCellImpl> cellList = new ArrayList<>();
    /**
     * Deepest child level added so far. Only upset0's nested branch raises it, and top-level cells
     * have level 0, so a header of only roots keeps height 0.
     */
    private int height;
    /**
     * Column width used when none is given; all sets it back to 15 when a HeaderDef gives zero or
     * less.
     */
    private int defaultColumnWidth = 15;

    /**
     * Largest excelX over all cells, found during commit; it stays 0 before commit.
     */
    private int maxHeadIndex;
    private int maxPossibleHeadIndex;
    /**
     * Zero or negative: commit lowers it by one for each leading row that every top cell matches,
     * and heightExcludeVirtual adds it to height.
     */
    private int deltaY;

    @Override
    public int maxHeadIndex() {
        return maxHeadIndex;
    }

    @Override
    public void maxPossibleHeadIndex(int maxPossibleHeadIndex) {
        this.maxPossibleHeadIndex = maxPossibleHeadIndex;
    }

    @Override
    public int maxPossibleHeadIndex() {
        return maxPossibleHeadIndex;
    }

    /**
     * Adds or updates a top-level cell with no width, name or type, and returns a fluent handle
     * for its features; an existing root with the same property is reused, not duplicated.
     */
    @Override
    public Segment.HeaderFeatureOperation root(String property) {
        if (committed) {
            throw new IllegalArgumentException("header was fixed, cannot modify");
        }
        return upset(null, property, null, null);
    }

    @Override
    public void root(List<String> propertyList) {
        if (committed) {
            throw new IllegalArgumentException("header was fixed, cannot modify");
        }
        // committed is checked once up front, so even an empty list throws after commit.
        propertyList.forEach(this::root);
    }


    @Override
    public void i18n(I18n i18n) {
        // Names each cell from the i18n lookup of its i18Key, or of its path when the key is
        // empty. Only cells whose name is still empty are handled, and func skips a named cell
        // together with its whole subtree, so the children of an already named cell are not
        // visited.
        func(i18n::i18n, cellList, (s, cell) -> cell.setName(s), headerCell -> Util.isNotEmpty(headerCell.getI18Key()) ? headerCell.getI18Key() : headerCell.getPath(), cell -> Util.isEmpty(cell.getName()));
    }


    @Override
    public void width(Width width) {
        // Sets the width of every cell, looked up by its full path, since the predicate accepts
        // all cells.
        func(width::width, cellList, (s, cell) -> cell.setWidth(s), null, cell -> true);
    }

    /**
     * Walks the dotted path one segment at a time, matching each segment against property among
     * the current children: for "a.b" it finds root "a", then "b" among a's children. Returns null
     * when a segment has no match or when the list to search is empty.
     */
    @Override
    public Cell cell(String path) {
        String[] pathList = path.split("\\.");
        List<HeaderCellImpl> searchList = cellList;
        Cell mayMatchCell = null;
        for (int i = 0; i < pathList.length; i++) {
            String matchProperty = pathList[i];
            if (Util.isEmpty(searchList)) {
                return null;
            }
            boolean found = false;
            for (HeaderCellImpl headerCell : searchList) {
                if (matchProperty.equals(headerCell.getProperty())) {
                    searchList = headerCell.getCellList();
                    found = true;
                    mayMatchCell = headerCell;
                    break;
                }
            }
            if (!found) {
                return null;
            }
        }
        // The walk matches by property only, so as a last check the found cell's stored path must
        // equal the input.
        return mayMatchCell != null ? path.equals(mayMatchCell.path()) ? mayMatchCell : null : null;
    }

    /**
     * Removes every child of the cell at path whose property equals property, or every such
     * top-level cell when path is empty. Returns false when path names no cell or the list is
     * empty, and otherwise true only if something was removed.
     */
    @Override
    public boolean delete(String path, String property) {
        if (committed) {
            throw new IllegalArgumentException("header was fixed, cannot modify");
        }
        List<HeaderCellImpl> foundCellList;
        if (Util.isEmpty(path)) {
            foundCellList = cellList;
        } else {
            Cell cell = cell(path);
            if (cell == null) {
                return false;
            }
            HeaderCellImpl headerCell = (HeaderCellImpl) cell;
            foundCellList = headerCell.getCellList();
        }

        if (Util.isEmpty(foundCellList)) {
            return false;
        }

        // removeIf tests every sibling, so each one is logged whether it matches or not, and all
        // matches go, not just the first.
        return foundCellList.removeIf(c -> {
            boolean matched = c.property().equals(property);
            Util.log.info("delete header: " + c.path());
            return matched;
        });
    }


    @Override
    public void printPretty() {
        printPretty(System.out);
    }

    /**
     * Writes an opening banner, then one i18Key=tip line per cell in breadth-first order, then a
     * closing banner, all as UTF-8 with CRLF endings. A null key or tip prints as "null", and
     * IOExceptions are wrapped as runtime exceptions.
     */
    @Override
    public void printPretty(OutputStream outputStream) {
        try {
            outputStream.write(Util.utf8("================================heard def start========================\r\n"));
            scanUp2Down(new Scan() {
                @Override
                public void scan(Cell cell) {
                    HeaderCellImpl headerCell = (HeaderCellImpl) cell;
                    try {
                        outputStream.write(Util.utf8(headerCell.getI18Key() + "=" + headerCell.getTip() + "\r\n"));
                    } catch (IOException e) {
                        throw Util.convert2RuntimeException(e);
                    }
                }
            });
            outputStream.write(Util.utf8("================================heard def end========================\r\n"));
        } catch (Exception e) {
            throw Util.convert2RuntimeException(e);
        }
    }


    /**
     * Depth-first, pre-order walk. For each cell that passes cellPredicate it computes a value
     * from the cell's key, which is pathGet's result or the path when pathGet is null, stores it
     * through cellFuncSet and then recurses into the children. A cell that fails the predicate is
     * skipped together with its whole subtree.
     */
    private <R> void func(Function<String, R> func, List<HeaderCellImpl> cellList, CellFuncSet<R> cellFuncSet, Function<HeaderCellImpl, String> pathGet, Predicate<HeaderCellImpl> cellPredicate) {
        for (HeaderCellImpl cell : cellList) {
            if (!cellPredicate.test(cell)) {
                continue;
            }
            R apply = func.apply(pathGet == null ? cell.getPath() : pathGet.apply(cell));
            cellFuncSet.set(apply, cell);
            if (Util.isNotEmpty(cell.getCellList())) {
                func(func, cell.getCellList(), cellFuncSet, pathGet, cellPredicate);
            }
        }
    }

    /**
     * Setter callback through which func writes a computed value into a cell.
     */
    interface CellFuncSet<R> {
        void set(R r, HeaderCellImpl cell);
    }


    /**
     * Adds or updates each property under path in list order, with no width, name or type; upset0
     * throws if path does not exist or the header is committed.
     */
    @Override
    public void children(String path, List<String> propertyList) {
        for (String p : propertyList) {
            upset(path, p, null, null);
        }
    }

    @Override
    public Segment.HeaderFeatureOperation children(String path, String property) {
        return children(path, property, null);
    }

    @Override
    public Segment.HeaderFeatureOperation children(String path, String property, Width width) {
        return children(path, property, width, null);
    }

    @Override
    public Segment.HeaderFeatureOperation children(String path, String property, Width width, I18n i18n) {
        return children(path, property, width, i18n, null);
    }

    /**
     * Every children overload ends here and behaves exactly as upset with the same arguments.
     */
    @Override
    public Segment.HeaderFeatureOperation children(String path, String property, Width width, I18n i18n, CellType cellType) {
        return upset(path, property, width, i18n, cellType);
    }

    @Override
    public Segment.HeaderFeatureOperation upset(String path, String property, Width width) {
        return upset(path, property, width, null);
    }

    @Override
    public Segment.HeaderFeatureOperation upset(String path, String property, Width width, I18n i18n) {
        return upset(path, property, width, i18n, null);
    }

    /**
     * Every public upset ends in upset0 with a no-op consumer and virtual set to false, so calling
     * it on an existing cell clears a virtual flag set earlier.
     */
    @Override
    public Segment.HeaderFeatureOperation upset(String path, String property, Width width, I18n i18n, CellType cellType) {
        return upset0(path, property, width, i18n, cellType, c -> {
        }, false);
    }

    /**
     * Adds or updates a virtual cell with width 30, a null name and data type NONE; commit passes
     * the virtual flag on to shiftUpY.
     */
    @Override
    public void upsetAsVirtual(String path, String property) {
        upset0(path, property, a -> 30, b -> null, c -> CellDataType.NONE, d -> {
        }, true);
    }

    /**
     * The path must name an existing cell: cell returns null otherwise, and the call fails before
     * anything is changed. This method does not test committed.
     */
    @Override
    public void updateAsVirtual(String path) {
        ((HeaderCellImpl) cell(path)).setVirtual(true);
    }

    /**
     * Creates the cell at path plus property, or updates it when one already exists there, and
     * returns a handle to it. Width, name and cell type are set only when their function is given,
     * each called with the cell's path. The virtual flag and the consumer are always applied, the
     * consumer last, so it can override anything set before it.
     */
    private Segment.HeaderFeatureOperation upset0(String path, String property, Width width, I18n i18n, CellType cellType, Consumer<HeaderCellImpl> headerCellConsumer, boolean virtual) {
        if (committed) {
            throw new IllegalArgumentException("header was fixed, cannot modify");
        }
        HeaderCellImpl cell;
        // A null or empty path means a top-level cell at level 0 and row 0; it is looked up by
        // property as a one-segment path.
        if (Util.isEmpty(path)) {
            Cell c = cell(property);
            cell = c == null ? new HeaderCellImpl() : (HeaderCellImpl) c;
            cell.setProperty(property);
            cell.setLevel(0);
            cell.setExcelY(0);
            cell.setPath(property);
            if (width != null) {
                cell.setWidth(width.width(property));
            }
            if (i18n != null) {
                cell.setName(i18n.i18n(property));
            }
            if (cellType != null) {
                cell.setCellType(cellType.cellType(property));
            }
            cell.setVirtual(virtual);
            headerCellConsumer.accept(cell);

            // Only a new cell is appended, so an update keeps its place in the column order.
            if (c == null) {
                this.cellList.add(cell);
            }

            return new HeaderFeatureOperationImpl(cell);
        }

        // Walks every segment of path to find the parent; each segment must already exist, so
        // parents have to be added before their children.
        HeaderCellImpl pathCell = null;
        List<HeaderCellImpl> queryCellList = this.cellList;
        String[] pl = path.split("\\.");
        for (int i = 0; i < pl.length; i++) {
            String p = pl[i];
            HeaderCellImpl next = null;
            for (HeaderCellImpl cell0 : queryCellList) {
                if (cell0.getProperty().equals(p)) {
                    next = cell0;
                    break;
                }
            }
            if (next == null) {
                throw new IllegalArgumentException("sub path: '" + p + "' is missing? " + path);
            }
            queryCellList = next.getCellList();
            pathCell = next;
        }
        // Reached only when split yields no segments, as for a path made only of dots: "..".split
        // gives an empty array.
        if (pathCell == null) {
            throw new IllegalArgumentException("path is missing: " + path);
        }
        List<HeaderCellImpl> cellList = pathCell.getCellList();
        // A parent with no child list gets a new one, which setCellList attaches below.
        if (cellList == null) {
            cellList = new ArrayList<>();
        }
        // For path "a.b" and property "c" the cell gets path "a.b.c", level 2 and row 2, and
        // height rises to at least 2.
        Cell c = cell(path + "." + property);
        cell = c == null ? new HeaderCellImpl() : (HeaderCellImpl) c;

        cell.setProperty(property);
        cell.setPath(path + "." + property);
        cell.setLevel(pl.length);
        cell.setExcelY(pl.length);
        if (width != null) {
            cell.setWidth(width.width(cell.getPath()));
        }
        if (i18n != null) {
            cell.setName(i18n.i18n(cell.getPath()));
        }
        if (cellType != null) {
            cell.setCellType(cellType.cellType(cell.getPath()));
        }
        cell.setVirtual(virtual);
        headerCellConsumer.accept(cell);

        // Only nested cells raise height; the top-level branch above leaves it unchanged.
        height = Math.max(height, cell.getLevel());

        if (c == null) {
            cellList.add(cell);
        }

        pathCell.setCellList(cellList);

        return new HeaderFeatureOperationImpl(cell);
    }


    @Override
    public void defaultColumnWidth(int width) {
        this.defaultColumnWidth = width;
    }

    @Override
    public int defaultColumnWidth() {
        return defaultColumnWidth;
    }

    /**
     * Same as all with an i18n that returns null, so a column gets a name only from
     * CellDef.showName.
     */
    @Override
    public void all(Class<? extends Model> clazz) {
        all(clazz, a -> null);
    }

    /**
     * Recursively expands fields with a parameterized type into the properties of their first type argument.
     * Fields with {@code include} set are already in the map and are not put again.
     */
    private void extendField(String path, Field field, Map<String, Field> fieldMap, boolean include) {
        // Only a field with a parameterized type is expanded; any other field, a nested object
        // included, stays a single column under its own path.
        if (field.getGenericType() instanceof ParameterizedType) {
            if (!include) {
                fieldMap.put(path, field);
            }
            // Only the first type argument is read, so for a type with two arguments, such as
            // Map<K, V>, only K is expanded.
            Type actualTypeArgument = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            // String and number arguments are not expanded, so a List<String> stays a single leaf
            // column. So does an argument that is no class: a wildcard, or a type such as the
            // List<String> of a List<List<String>>.
            if (!(actualTypeArgument instanceof Class) || actualTypeArgument == String.class || Number.class.isAssignableFrom((Class) actualTypeArgument)) {
                // string or number
                return;
            }
            // Fields of the type argument pass the same filter as in all, and synthetic fields and
            // enum constants are dropped too. Each one becomes path.name and is expanded in turn
            // when it is parameterized.
            Map<String, Field> tmpFieldMap = Util.flatProperty((Class) actualTypeArgument, tmpField -> tmpField.getDeclaredAnnotation(ExcludeInHeader.class) == null && !CellValue.class.isAssignableFrom(tmpField.getDeclaringClass()) && !tmpField.isSynthetic() && !tmpField.isEnumConstant());
            for (Map.Entry<String, Field> entry : tmpFieldMap.entrySet()) {
                extendField(path + "." + entry.getKey(), entry.getValue(), fieldMap, false);
            }
        } else {
            if (!include) {
                fieldMap.put(path, field);
            }
        }
    }

    /**
     * Builds the header from clazz by reflection. HeaderDef sets the default width, the fixed flag
     * and whether Java types choose data types. Then each field that is not marked ExcludeInHeader
     * and not declared by a CellValue type becomes a column, expanded through extendField, and is
     * added with upset0 in map order.
     */
    @Override
    public void all(Class<? extends Model> clazz, I18n i18n) {
        // Java types choose data types unless a HeaderDef turns this off.
        boolean javaTypeAsDataType = true;
        HeaderDef headerDef = clazz.getDeclaredAnnotation(HeaderDef.class);
        if (headerDef != null) {
            setDefaultColumnWidth(headerDef.defaultColumnWidth() > 0 ? headerDef.defaultColumnWidth() : 15);
            if (headerDef.fixed()) {
                fixed();
            }
            javaTypeAsDataType = headerDef.javaTypeAsDataType();
        }
        final boolean javaTypeAsDataTypeDef = javaTypeAsDataType;
        Map<String, Field> fieldMap = Util.flatProperty(clazz, field -> field.getDeclaredAnnotation(ExcludeInHeader.class) == null && !CellValue.class.isAssignableFrom(field.getDeclaringClass()));
        // Expansion writes into a copy, so fieldMap is not changed while it is iterated. Keys
        // added by extendField follow the copied ones, and extendField puts each field before its
        // own children. Every parent path is therefore upset before its children, which upset0
        // requires.
        LinkedHashMap<String, Field> tempFieldMap = new LinkedHashMap<>(fieldMap);
        for (Map.Entry<String, Field> entry : fieldMap.entrySet()) {
            extendField(entry.getKey(), entry.getValue(), tempFieldMap, true);
        }

        for (Map.Entry<String, Field> entry : tempFieldMap.entrySet()) {
            String fieldPath = entry.getKey();
            // For "items.price" the parent is "items" and the sub path is "price". With no dot,
            // lastIndexOf is -1, so the parent is "" and the sub path is the whole key, and upset0
            // treats "" as top level.
            String parentPath = fieldPath.substring(0, Math.max(fieldPath.lastIndexOf("."), 0));
            String subPath = fieldPath.substring(Math.max(fieldPath.lastIndexOf(".") + 1, 0));
            Field field = entry.getValue();
            final CellDef cellDef = field.getDeclaredAnnotation(CellDef.class);
            final CellVirtual cellVirtual = field.getDeclaredAnnotation(CellVirtual.class);
            final FontDef fontDef = field.getDeclaredAnnotation(FontDef.class);
            final HyperlinkDef hyperlinkDef = field.getDeclaredAnnotation(HyperlinkDef.class);
            final ImageDrawDef imageDrawDef = field.getDeclaredAnnotation(ImageDrawDef.class);
            final TextDef textDef = field.getDeclaredAnnotation(TextDef.class);
            final MergeDef mergeDef = field.getDeclaredAnnotation(MergeDef.class);
            // Width is 0 without a CellDef. i18n is passed as null because the consumer below sets
            // the name.
            upset0(parentPath, subPath, new Width() {
                @Override
                public int width(String path) {
                    return cellDef == null ? 0 : cellDef.width();
                }
            }, null, new CellType() {
                @Override
                public CellDataType cellType(String path) {
                    // With no CellDef, or a NONE type, and the Java-type rule on: an int or
                    // Integer field gives NUMERIC, a boolean gives BOOLEAN, and anything else,
                    // char and List included, gives STRING.
                    CellDataType def = cellDef == null ? CellDataType.NONE : cellDef.cellDataType();
                    if (def == CellDataType.NONE && javaTypeAsDataTypeDef) {
                        // derive the data type from the java type
                        Class<?> type = field.getType();
                        if (Boolean.class.isAssignableFrom(type) || boolean.class == type) {
                            def = CellDataType.BOOLEAN;
                        } else if (Number.class.isAssignableFrom(type) || int.class == type || long.class == type || short.class == type || byte.class == type || float.class == type || double.class == type) {
                            def = CellDataType.NUMERIC;
                        } else {
                            def = CellDataType.STRING;
                        }
                    }
                    return def;
                }
            }, headerCell -> {
                // The consumer runs after width, type and virtual are set. The name comes from
                // showName if given, else from i18n of i18Key, else from i18n of the path; tip and
                // i18Key become null without a CellDef.
                headerCell.setTip(cellDef == null ? null : cellDef.tip());
                headerCell.setI18Key(cellDef == null ? null : cellDef.i18Key());
                String showName = cellDef == null ? null : cellDef.showName();
                if (Util.isNotEmpty(showName)) {
                    headerCell.setName(showName);
                } else {
                    if (Util.isNotEmpty(headerCell.getI18Key())) {
                        showName = i18n.i18n(headerCell.getI18Key());
                        headerCell.setName(showName);
                    } else {
                        showName = i18n.i18n(headerCell.getPath());
                        headerCell.setName(showName);
                    }
                }
                if (fontDef != null) {
                    headerCell.getHeaderFeature().setFontFeatureEnabled(true);
                    headerCell.getHeaderFeature().setBold(fontDef.bold());
                    headerCell.getHeaderFeature().setUnderline(fontDef.underline());
                    headerCell.getHeaderFeature().setItalic(fontDef.italic());
                    headerCell.getHeaderFeature().setStrikeout(fontDef.strikeout());
                    if (Util.isNotEmpty(fontDef.color())) {
                        headerCell.getHeaderFeature().setColor(fontDef.color());
                    }
                }
                // A non-empty type sets hyperlinkUrl to true only for "url", ignoring case; an
                // empty type leaves the value as it was.
                if (hyperlinkDef != null) {
                    headerCell.getHeaderFeature().setHyperlinkFeatureEnabled(true);
                    if (Util.isNotEmpty(hyperlinkDef.type())) {
                        headerCell.getHeaderFeature().setHyperlinkUrl("url".equalsIgnoreCase(hyperlinkDef.type()));
                    }
                }
                if (imageDrawDef != null) {
                    headerCell.getHeaderFeature().setImageDrawFeatureEnabled(true);
                    headerCell.getHeaderFeature().setImageDrawWidth(imageDrawDef.imageDrawWidth());
                    headerCell.getHeaderFeature().setImageDrawHeight(imageDrawDef.imageDrawHeight());
                }
                // Wrapping is only ever switched on, never off, and NONE alignments leave the
                // current value.
                if (textDef != null) {
                    headerCell.getHeaderFeature().setTextFeatureEnabled(true);
                    if (textDef.textWrapped()) {
                        headerCell.getHeaderFeature().setTextWrapped(true);
                    }
                    if (textDef.horizontalAlignment() != HorizontalAlignment.NONE) {
                        headerCell.getHeaderFeature().setHorizontalAlignment(textDef.horizontalAlignment().name());
                    }
                    if (textDef.verticalAlignment() != VerticalAlignment.NONE) {
                        headerCell.getHeaderFeature().setVerticalAlignment(textDef.verticalAlignment().name());
                    }
                }
                if (mergeDef != null) {
                    headerCell.getHeaderFeature().setMergeEnabled(true);
                    headerCell.getHeaderFeature().setVerticalMerge(mergeDef.verticalMerge());
                }
            }, cellVirtual != null);

        }
    }

    @Override
    public void fixed() {
        this.fixed = true;
    }

    /**
     * Fixes the layout once the tree is complete and freezes it. A second call returns at once, so
     * repeated commits do not lower deltaY again.
     */
    @Override
    public void commit() {
        if (this.committed) {
            return;
        }
        this.committed = true;
        // 计算每个节点的虚拟的叶子节点总数
        for (HeaderCellImpl cell : cellList) {
            // Leaf counts are set on every top cell before any position is computed, because the
            // positions below add these counts up.
            cell.setLeafCount(cell.calLeafCount());
        }
        // Each top cell starts where the previous one ends: leaf counts 1, 3 and 2 give positions
        // 0, 1 and 4.
        for (int i = 0; i < cellList.size(); i++) {
            HeaderCellImpl cell = cellList.get(i);
            if (i == 0) {
                cell.calPosition(0);
            } else {
                HeaderCellImpl previous = cellList.get(i - 1);
                cell.calPosition(previous.getPosition() + previous.leafCount());
            }
        }
        // Reads excelX of every cell only after calPosition has run, keeping the largest in
        // maxHeadIndex.
        scanUp2Down(new Scan() {
            @Override
            public void scan(Cell cell) {
                maxHeadIndex = Math.max(maxHeadIndex, cell.excelX());
            }
        });

        // Each top cell passes its level and virtual flag to shiftUpY.
        for (HeaderCellImpl headerCell : cellList) {
            headerCell.shiftUpY(headerCell.level(), headerCell.isVirtual());
        }

        // slowly shift up
        int headerHeight = height();
        // For each row i from 1 up to height, deltaY drops by one only if every top cell matches
        // that row, and the first row that some cell fails ends the loop. With height 2 and both
        // rows matching, deltaY ends at -2 and heightExcludeVirtual at 0.
        for (int i = 1; i <= headerHeight; i++) {
            boolean allMatch = true;
            for (HeaderCellImpl headerCell : cellList) {
                if (!(allMatch = headerCell.matchYInAllTopCell(i, headerHeight))) {
                    break;
                }
            }
            if (!allMatch) {
                break;
            }
            deltaY = deltaY - 1;
        }
    }

    @Override
    public int height() {
        return this.height;
    }

    @Override
    public void scanUp2Down(Scan scan) {
        scanUp2Down0(scan, cellList);
    }

    /**
     * Breadth-first: each call scans one level and collects all children, in order, for the next
     * call. For roots a(b, c) and d(e) the order is a, d, b, c, e.
     */
    private void scanUp2Down0(Scan scan, List<HeaderCellImpl> cellList) {
        List<HeaderCellImpl> nextList = new ArrayList<>();
        for (HeaderCellImpl cell : cellList) {
            scan.scan(cell);
            if (Util.isNotEmpty(cell.getCellList())) {
                nextList.addAll(cell.getCellList());
            }
        }
        if (Util.isNotEmpty(nextList)) {
            scanUp2Down0(scan, nextList);
        }
    }

    /**
     * Returns property names, not paths, in breadth-first order, so the same name under two
     * parents appears twice.
     */
    @Override
    public List<String> properties() {
        List<String> list = new ArrayList<>();
        scanUp2Down(cell -> {
            list.add(cell.property());
        });
        return list;
    }

    /**
     * A leaf is any cell whose child list is null or empty.
     */
    @Override
    public List<String> leafProperties() {
        List<String> list = new ArrayList<>();
        scanUp2Down(cell -> {
            if (Util.isNotEmpty(cell.cellList())) {
                return;
            }
            list.add(cell.property());
        });
        return list;
    }

    /**
     * Returns null when path names no cell; the handle edits that cell in place.
     */
    @Override
    public Segment.HeaderFeatureOperation headerFeature(String path) {
        Cell cell = cell(path);
        if (cell == null) {
            return null;
        }
        return new HeaderFeatureOperationImpl((HeaderCellImpl) cell);
    }

    /**
     * The source must be a HeaderImpl. Its default width and each of its cells are copied through
     * upset0, so cells at paths already present here are updated rather than duplicated, and the
     * copy throws once this header is committed.
     */
    @Override
    public void cloneFrom(Segment.Header header) {
        final HeaderImpl sourceHeader = (HeaderImpl) header;
        setDefaultColumnWidth(sourceHeader.getDefaultColumnWidth());
        // Parents are visited before children, so each upset finds its parent path already copied.
        // Top-level cells have no dot and get a null parent path. Each copy keeps its virtual flag.
        sourceHeader.scanUp2Down(new Scan() {
            @Override
            public void scan(Cell cell) {
                String parentPath = null;
                if (cell.path().lastIndexOf(".") != -1) {
                    parentPath = cell.path().substring(0, cell.path().lastIndexOf("."));
                }
                // Width, name and type come from the source cell, whatever path they are asked
                // for.
                Segment.HeaderFeatureOperation headerFeatureOperation = upset0(parentPath, cell.property(), p -> cell.width(), p -> cell.name(), p -> cell.cellType(), c -> {
                }, ((HeaderCellImpl) cell).isVirtual());
                Segment.HeaderFeature headerFeature = cell.feature();
                Segment.HeaderPartFeature headerPartFeature = cell.headerPartFeature();
                // Each feature object is replaced by the result of the source's clone(), not
                // edited field by field.
                headerFeatureOperation.cloneFrom(headerFeature);
                headerFeatureOperation.cloneFrom(headerPartFeature);
            }
        });

    }

    /**
     * Height minus the rows commit removed; it equals height before commit, since deltaY starts at
     * 0.
     */
    @Override
    public int heightExcludeVirtual() {
        return this.height + this.deltaY;
    }

    /**
     * Fluent handle over one cell. Each setter writes into the cell's HeaderFeature and returns
     * this, and all but renderTextAsMultiImg4UI also switch on the flag of the feature group they
     * touch.
     */
    static class HeaderFeatureOperationImpl implements Segment.HeaderFeatureOperation {
        private final HeaderCellImpl headerCell;

        public HeaderFeatureOperationImpl(HeaderCellImpl headerCell) {
            this.headerCell = headerCell;
        }

        @Override
        public Segment.HeaderFeatureOperation fontBold(boolean bold) {
            headerCell.getHeaderFeature().setFontFeatureEnabled(true);
            headerCell.getHeaderFeature().setBold(bold);
            return this;
        }

        @Override
        public Segment.HeaderFeatureOperation fontUnderline(boolean underline) {
            headerCell.getHeaderFeature().setFontFeatureEnabled(true);
            headerCell.getHeaderFeature().setUnderline(underline);
            return this;
        }

        @Override
        public Segment.HeaderFeatureOperation fontItalic(boolean italic) {
            headerCell.getHeaderFeature().setFontFeatureEnabled(true);
            headerCell.getHeaderFeature().setItalic(italic);
            return this;
        }

        @Override
        public Segment.HeaderFeatureOperation fontStrikeout(boolean strikeout) {
            headerCell.getHeaderFeature().setFontFeatureEnabled(true);
            headerCell.getHeaderFeature().setStrikeout(strikeout);
            return this;
        }

        @Override
        public Segment.HeaderFeatureOperation fontColor(String color) {
            headerCell.getHeaderFeature().setFontFeatureEnabled(true);
            headerCell.getHeaderFeature().setColor(color);
            return this;
        }

        @Override
        public Segment.HeaderFeatureOperation hyperlink(String type) {
            headerCell.getHeaderFeature().setHyperlinkFeatureEnabled(true);
            // A null type, or any type other than "url" (ignoring case), sets hyperlinkUrl to
            // false.
            headerCell.getHeaderFeature().setHyperlinkUrl("url".equalsIgnoreCase(type));
            return this;
        }

        @Override
        public Segment.HeaderFeatureOperation textWrapped(boolean textWrapped) {
            headerCell.getHeaderFeature().setTextFeatureEnabled(true);
            headerCell.getHeaderFeature().setTextWrapped(textWrapped);
            return this;
        }

        @Override
        public Segment.HeaderFeatureOperation horizontalAlignment(HorizontalAlignment horizontalAlignment) {
            headerCell.getHeaderFeature().setTextFeatureEnabled(true);
            // Alignments are stored by their enum name.
            headerCell.getHeaderFeature().setHorizontalAlignment(horizontalAlignment.name());
            return this;
        }

        @Override
        public Segment.HeaderFeatureOperation verticalAlignment(VerticalAlignment verticalAlignment) {
            headerCell.getHeaderFeature().setTextFeatureEnabled(true);
            headerCell.getHeaderFeature().setVerticalAlignment(verticalAlignment.name());
            return this;
        }

        @Override
        public Segment.HeaderFeatureOperation verticalMerge(boolean verticalMerge) {
            headerCell.getHeaderFeature().setMergeEnabled(true);
            headerCell.getHeaderFeature().setVerticalMerge(verticalMerge);
            return this;
        }

        @Override
        public Segment.HeaderFeatureOperation defaultValIfNullOrEmpty(String val) {
            headerCell.getHeaderFeature().setDefaultValIfNullOrEmptyEnabled(true);
            headerCell.getHeaderFeature().setDefaultValIfNullOrEmpty(val);
            return this;
        }

        @Override
        public Segment.HeaderFeatureOperation imageDrawWidth(int imageDrawWidth) {
            headerCell.getHeaderFeature().setImageDrawFeatureEnabled(true);
            headerCell.getHeaderFeature().setImageDrawWidth(imageDrawWidth);
            return this;
        }

        @Override
        public Segment.HeaderFeatureOperation imageDrawHeight(int imageDrawHeight) {
            headerCell.getHeaderFeature().setImageDrawFeatureEnabled(true);
            headerCell.getHeaderFeature().setImageDrawHeight(imageDrawHeight);
            return this;
        }

        @Override
        public Segment.HeaderFeatureOperation imageDrawUsePreDef() {
            // Preset of width 25 and height 120.
            headerCell.getHeaderFeature().setImageDrawFeatureEnabled(true);
            headerCell.getHeaderFeature().setImageDrawWidth(25);
            headerCell.getHeaderFeature().setImageDrawHeight(120);
            return this;
        }

        @Override
        public Segment.HeaderFeatureOperation renderTextAsMultiImg4UI(boolean renderAsImg4UI) {
            // Unlike the other setters, this one enables no feature flag.
            headerCell.getHeaderFeature().setRenderTextAsMultiImg4UI(renderAsImg4UI);
            return this;
        }


        @Override
        public void cloneFrom(Segment.HeaderFeature headerFeature) {
            // Stores a clone() of the given feature rather than the given object itself.
            this.headerCell.setHeaderFeature(headerFeature.clone());
        }

        @Override
        public void cloneFrom(Segment.HeaderPartFeature headerPartFeature) {
            this.headerCell.setHeaderPartFeature(headerPartFeature.clone());
        }
    }
}
