package com.teldatro.iohub.sdk.model.proto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.teldatro.iohub.sdk.model.proto.internal.HeaderCellImpl;
import com.teldatro.iohub.sdk.model.proto.internal.HeaderImpl;
import com.teldatro.iohub.sdk.model.proto.internal.RemarkImpl;
import com.teldatro.iohub.sdk.model.proto.internal.SegmentImpl;
import com.teldatro.iohub.sdk.model.proto.internal.TitleImpl;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * A named block of rows with its header, title and remark; one sheet region when rendered.
 */
@JsonDeserialize(as = SegmentImpl.class)
public interface Segment {

    String name();

    String group();

    Header header();

    Title title();

    Remark remark();

    Feature feature();

    Map<String, Object> meta();

    List<Map<String, Object>> rowList();

    /**
     * At most the first maxRow rows, in a new list.
     */
    List<Map<String, Object>> capture(int maxRow);

    /**
     * Commits the header; calling it again changes nothing.
     */
    void commit();

    /**
     * Segment descriptor: what a store lists and looks a segment up by (name and group).
     */
    @Data
    class SD implements Model {
        private String name;
        private String group;
        private boolean memory;
        private String url;
        private Map<String, Object> meta;
        private int rowCount;
    }

    /**
     * Per-segment render options. All flags default to false.
     */
    @Data
    class Feature implements Model {
        private boolean rangeMerge;
        private boolean border;
        private String defaultValIfNullOrEmpty;
        private boolean headerHidden;
    }

    /**
     * Render options of one column. Each group (font, hyperlink, image, text, merge, default value)
     * only counts when its enabled flag is set.
     */
    @Data
    class HeaderFeature implements Model, Cloneable {
        private boolean fontFeatureEnabled;
        private boolean bold;
        private boolean underline;
        private boolean italic;
        private boolean strikeout;
        /**
         * An IndexedColors name, e.g. "dark_blue".
         */
        private String color;

        private boolean hyperlinkFeatureEnabled;
        /**
         * True when the value is a url.
         */
        private boolean hyperlinkUrl;

        private boolean imageDrawFeatureEnabled;
        private int imageDrawWidth;
        private int imageDrawHeight;

        private boolean textFeatureEnabled;
        private boolean textWrapped;
        /**
         * A HorizontalAlignment name.
         */
        private String horizontalAlignment;
        /**
         * A VerticalAlignment name.
         */
        private String verticalAlignment;

        private boolean mergeEnabled;
        private boolean verticalMerge;

        private boolean defaultValIfNullOrEmptyEnabled;
        private String defaultValIfNullOrEmpty;

        private boolean renderTextAsMultiImg4UI;

        /**
         * Field by field copy; all fields are immutable values.
         */
        @Override
        public HeaderFeature clone() {
            try {
                return (HeaderFeature) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The same options as HeaderFeature, applied to the column's cells in the header part.
     */
    class HeaderPartFeature extends HeaderFeature {
        @Override
        public HeaderPartFeature clone() {
            return (HeaderPartFeature) super.clone();
        }
    }

    /**
     * Fluent setter of one header cell's features.
     */
    interface HeaderFeatureOperation {
        HeaderFeatureOperation fontBold(boolean bold);

        HeaderFeatureOperation fontUnderline(boolean underline);

        HeaderFeatureOperation fontItalic(boolean italic);

        HeaderFeatureOperation fontStrikeout(boolean strikeout);

        HeaderFeatureOperation fontColor(String color);

        /**
         * type "url" (any case) marks the value as a url.
         */
        HeaderFeatureOperation hyperlink(String type);

        HeaderFeatureOperation textWrapped(boolean textWrapped);

        HeaderFeatureOperation horizontalAlignment(HorizontalAlignment horizontalAlignment);

        HeaderFeatureOperation verticalAlignment(VerticalAlignment verticalAlignment);

        HeaderFeatureOperation verticalMerge(boolean verticalMerge);

        HeaderFeatureOperation defaultValIfNullOrEmpty(String val);

        HeaderFeatureOperation imageDrawWidth(int imageDrawWidth);

        HeaderFeatureOperation imageDrawHeight(int imageDrawHeight);

        HeaderFeatureOperation imageDrawUsePreDef();

        HeaderFeatureOperation renderTextAsMultiImg4UI(boolean renderAsImg4UI);

        void cloneFrom(HeaderFeature headerFeature);

        void cloneFrom(HeaderPartFeature headerPartFeature);
    }

    @JsonDeserialize(as = TitleImpl.class)
    interface Title {
        void title(String title);

        String title();
    }

    @JsonDeserialize(as = RemarkImpl.class)
    interface Remark {
        void remark(String remark);

        String remark();
    }

    /**
     * The column tree of a segment. Cells are addressed by path, the properties from the top
     * joined with dots ("a.b.c"). After commit the tree is fixed and carries its excel layout.
     */
    @JsonDeserialize(as = HeaderImpl.class)
    interface Header {

        /**
         * Largest excelX of all cells, known after commit.
         */
        int maxHeadIndex();

        void maxPossibleHeadIndex(int maxPossibleHeadIndex);

        int maxPossibleHeadIndex();

        HeaderFeatureOperation root(String property);

        void root(List<String> propertyList);

        /**
         * Names the cells that have no name yet.
         */
        void i18n(I18n i18n);

        /**
         * Sets every cell's width.
         */
        void width(Width width);

        Cell cell(String path);

        /**
         * Removes the direct children of path (top cells when path is empty) named property.
         */
        boolean delete(String path, String property);

        void printPretty();

        void printPretty(OutputStream outputStream);

        void children(String path, List<String> propertyList);

        HeaderFeatureOperation children(String path, String property);

        HeaderFeatureOperation children(String path, String property, Width width);

        HeaderFeatureOperation children(String path, String property, Width width, I18n i18n);

        HeaderFeatureOperation children(String path, String property, Width width, I18n i18n, CellType cellType);

        /**
         * Adds the cell property under path (top cell when path is empty), or updates it when it
         * exists.
         */
        HeaderFeatureOperation upset(String path, String property, Width width);

        HeaderFeatureOperation upset(String path, String property, Width width, I18n i18n);

        HeaderFeatureOperation upset(String path, String property, Width width, I18n i18n, CellType cellType);

        void upsetAsVirtual(String path, String property);

        void updateAsVirtual(String path);

        void defaultColumnWidth(int width);

        int defaultColumnWidth();

        /**
         * Builds the cells from the fields of clazz and their annotations.
         */
        void all(Class<? extends Model> clazz);

        void all(Class<? extends Model> clazz, I18n i18n);

        void fixed();

        /**
         * Fixes the tree and computes leaf counts, positions, excel X/Y and the upward shift.
         */
        void commit();

        /**
         * Deepest level; 0 when there are only top cells.
         */
        int height();

        /**
         * Breadth-first, parents before children.
         */
        void scanUp2Down(Scan scan);

        List<String> properties();

        List<String> leafProperties();

        HeaderFeatureOperation headerFeature(String path);

        void cloneFrom(Header header);

        /**
         * height() less the rows freed by virtual cells.
         */
        int heightExcludeVirtual();

        /**
         * One header cell.
         */
        @JsonDeserialize(as = HeaderCellImpl.class)
        interface Cell {
            String path();

            String property();

            String name();

            int width();

            CellDataType cellType();

            /**
             * First excel column of the cell, known after commit.
             */
            int excelX();

            /**
             * The child cells, null when there are none.
             */
            List<? extends Cell> cellList();

            HeaderFeature feature();

            HeaderPartFeature headerPartFeature();
        }

        interface Scan {
            void scan(Cell cell);
        }

        /**
         * Display name of a key (i18n key or path).
         */
        interface I18n {
            String i18n(String key);
        }

        /**
         * Column width of a path.
         */
        interface Width {
            int width(String path);
        }

        /**
         * Cell data type of a path.
         */
        interface CellType {
            CellDataType cellType(String path);
        }
    }
}
