/*
 * Checks that HeaderImpl builds a header tree in two ways: from annotated Model classes through
 * all(), or by hand through root, children and upset. commit() then lays the cells out into
 * columns (excelX) and rows (excelY) and fixes the tree. The Order and Item fixtures are shared:
 * InMemoryOutStoreTest appends Order rows and builds headers from it. Each test first defines
 * cells, then commits, then reads the layout, because the column and row indexes asserted here are
 * read only after commit.
 */
package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.model.proto.CellDataType;
import com.teldatro.iohub.sdk.model.proto.CellDef;
import com.teldatro.iohub.sdk.model.proto.CellVirtual;
import com.teldatro.iohub.sdk.model.proto.ExcludeInHeader;
import com.teldatro.iohub.sdk.model.proto.FontDef;
import com.teldatro.iohub.sdk.model.proto.HeaderDef;
import com.teldatro.iohub.sdk.model.proto.HorizontalAlignment;
import com.teldatro.iohub.sdk.model.proto.HyperlinkDef;
import com.teldatro.iohub.sdk.model.proto.MergeDef;
import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.iohub.sdk.model.proto.TextDef;
import com.teldatro.kernel.shared.Model;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The header definition API: cells from an annotated model, cells under paths, commit's layout, cloneFrom and
 * the rules (missing paths, no change after commit).
 */
class HeaderImplTest {

    /**
     * Header-level annotation: a default column width of 20 and the fixed flag, which the first
     * test reads back through defaultColumnWidth() and isFixed().
     */
    @HeaderDef(defaultColumnWidth = 20, fixed = true)
    static class Order implements Model {
        @CellDef(width = 12, showName = "Order no", tip = "unique")
        @FontDef(bold = true, color = "red")
        String no;
        /**
         * A BigDecimal field whose CellDef sets cellDataType STRING, so its cell type is expected
         * to be STRING rather than one taken from the java type.
         */
        @CellDef(i18Key = "k.amount", cellDataType = CellDataType.STRING)
        BigDecimal amount;
        @HyperlinkDef
        String link;
        @MergeDef
        boolean paid;
        /**
         * With no annotation, a List<String> field is expected to be one leaf column of type
         * STRING, not a parent cell.
         */
        List<String> tags;
        /**
         * A virtual cell: its model's fields sku and qty become child columns, and these children
         * are expected at excelY 0, level with the virtual cell itself.
         */
        @CellVirtual
        List<Item> items;
        /**
         * Kept out of the header entirely, so cell("secret") is expected to return null.
         */
        @ExcludeInHeader
        String secret;
    }

    /**
     * Child model of Order.items; the int field qty is expected to give a NUMERIC cell.
     */
    static class Item implements Model {
        @CellDef(width = 8)
        String sku;
        @TextDef(horizontalAlignment = HorizontalAlignment.CENTER)
        int qty;
    }

    /**
     * A field that is a list of lists, expected to stay a single leaf column rather than open
     * child cells.
     */
    static class Grid implements Model {
        List<List<String>> rows;
    }

    /**
     * Builds the Order header with a translator that prefixes "T:" to each key, then commits it so
     * that excelX, maxHeadIndex and height hold values.
     */
    static HeaderImpl orderHeader() {
        HeaderImpl header = new HeaderImpl();
        header.all(Order.class, key -> "T:" + key);
        header.commit();
        return header;
    }

    @Test
    void allBuildsCellsFromTheModelAnnotations() {
        HeaderImpl h = orderHeader();

        // properties() lists every cell by its bare property name, parents and children alike, in
        // this order; leafProperties() leaves out "items" because it has children.
        assertThat(h.properties()).containsExactly("no", "amount", "link", "paid", "tags", "items", "sku", "qty");
        assertThat(h.leafProperties()).containsExactly("no", "amount", "link", "paid", "tags", "sku", "qty");
        assertThat(h.cell("secret")).isNull();
        assertThat(h.defaultColumnWidth()).isEqualTo(20);
        assertThat(h.isFixed()).isTrue();

        HeaderCellImpl no = cell(h, "no");
        assertThat(no.name()).isEqualTo("Order no");
        assertThat(no.getTip()).isEqualTo("unique");
        assertThat(no.width()).isEqualTo(12);
        assertThat(no.feature().isFontFeatureEnabled() && no.feature().isBold()).isTrue();
        assertThat(no.feature().getColor()).isEqualTo("red");
        // With no showName, the i18Key goes through the translator: "k.amount" becomes
        // "T:k.amount"; with neither, the full path is translated, as the next line expects.
        assertThat(h.cell("amount").name()).as("name from i18Key").isEqualTo("T:k.amount");
        assertThat(h.cell("items.sku").name()).as("name from path").isEqualTo("T:items.sku");
        assertThat(h.cell("items.sku").width()).isEqualTo(8);
        assertThat(h.cell("link").feature().isHyperlinkUrl()).isTrue();
        assertThat(h.cell("paid").feature().isMergeEnabled() && h.cell("paid").feature().isVerticalMerge()).isTrue();
        assertThat(h.cell("items.qty").feature().getHorizontalAlignment()).isEqualTo("CENTER");

        // Traced from the annotations: amount is STRING because of its CellDef, paid (boolean) is
        // BOOLEAN, qty (int) is NUMERIC, and the other fields are STRING.
        assertThat(List.of("no", "amount", "link", "paid", "tags", "items", "items.sku", "items.qty"))
                .extracting(p -> h.cell(p).cellType())
                .as("CellDef's type, else the java type").containsExactly(CellDataType.STRING, CellDataType.STRING,
                        CellDataType.STRING, CellDataType.BOOLEAN, CellDataType.STRING, CellDataType.STRING,
                        CellDataType.STRING, CellDataType.NUMERIC);
        // Columns in order: no 0, amount 1, link 2, paid 3, tags 4; items shares column 5 with its
        // first child sku, and qty takes 6, which makes maxHeadIndex 6.
        assertThat(List.of("no", "amount", "link", "paid", "tags", "items", "items.sku", "items.qty"))
                .extracting(p -> h.cell(p).excelX()).containsExactly(0, 1, 2, 3, 4, 5, 5, 6);
        assertThat(h.maxHeadIndex()).isEqualTo(6);
        assertThat(h.height()).isEqualTo(1);
        assertThat(cell(h, "items").isVirtual()).isTrue();
        assertThat(cell(h, "items.sku").getExcelY()).as("children of a virtual cell move up").isZero();
        assertThat(h.heightExcludeVirtual()).isZero();

        // This header has no commit and no translator, yet leafProperties() is already read from
        // it.
        HeaderImpl grid = new HeaderImpl();
        grid.all(Grid.class);
        assertThat(grid.leafProperties()).as("a list of lists stays one column").containsExactly("rows");
    }

    @Test
    void upsetAndChildrenBuildATreeUnderPaths() {
        HeaderImpl h = new HeaderImpl();
        // root returns the new cell's definition, so a font setting can be chained onto it.
        h.root("a").fontBold(true);
        h.children("a", "b");
        h.children("a.b", List.of("c", "d"));
        // The two functions give this cell its width (7) and its name ("E:" plus the path, here
        // "E:a.e").
        h.children("a", "e", p -> 7, p -> "E:" + p);
        h.root(List.of("f", "g"));
        // An upset of the existing a.b keeps its position among a's children, and its width
        // function gives 9.
        h.upset("a", "b", p -> 9);

        assertThat(h.cell("a").cellList()).as("an upset of an existing cell keeps its place")
                .extracting(Segment.Header.Cell::property).containsExactly("b", "e");
        assertThat(h.cell("a.b").width()).isEqualTo(9);
        assertThat(h.cell("a.e").name()).isEqualTo("E:a.e");
        // A missing path makes cell() return null rather than throw, both under an existing parent
        // and under a leaf.
        assertThat(h.cell("a.zz")).isNull();
        assertThat(h.cell("f.x")).isNull();
        // A null parent means a root cell; delete returns true only when the child was found and
        // removed, and false when the parent or the child is missing.
        assertThat(h.delete(null, "g")).isTrue();
        assertThat(h.delete("a", "zz")).isFalse();
        assertThat(h.delete("x", "y")).isFalse();

        // Header-wide width and name functions: "a.b.c" has length 5, so its width is 5; i18n
        // names only cells that have no name yet, so a.e keeps "E:a.e".
        h.width(String::length);
        h.i18n(key -> "N:" + key);
        assertThat(h.cell("a.b.c").width()).isEqualTo(5);
        assertThat(h.cell("a.b.c").name()).isEqualTo("N:a.b.c");
        assertThat(h.cell("a.e").name()).as("a name is kept").isEqualTo("E:a.e");
        assertThat(h.cell("a").feature().isBold()).isTrue();

        h.commit();
        // The order is level by level: roots a and f (g was deleted), then b and e, then c and d.
        assertThat(h.properties()).containsExactly("a", "f", "b", "e", "c", "d");
        assertThat(h.leafProperties()).containsExactly("f", "e", "c", "d");
        // Leaves take the columns: c 0, d 1, e 2, f 3; a parent starts at its first leaf, so a and
        // a.b sit at 0, and maxHeadIndex is the last column, 3.
        assertThat(List.of("a", "a.b", "a.b.c", "a.b.d", "a.e", "f"))
                .extracting(p -> h.cell(p).excelX()).containsExactly(0, 0, 0, 1, 2, 3);
        // excelY is the depth in the tree; the deepest cell, a.b.c, is at 2, and height is
        // expected as 2.
        assertThat(List.of("a", "a.b", "a.b.c", "a.e", "f"))
                .extracting(p -> cell(h, p).getExcelY()).containsExactly(0, 1, 2, 1, 0);
        assertThat(h.maxHeadIndex()).isEqualTo(3);
        assertThat(h.height()).isEqualTo(2);
        assertThat(h.heightExcludeVirtual()).isEqualTo(2);
    }

    @Test
    void cloneFromCopiesCellsAndCopiesOfTheirFeatures() {
        HeaderImpl source = orderHeader();
        HeaderImpl target = new HeaderImpl();
        // The copy is made into an uncommitted header, and the target's own commit lays it out
        // again.
        target.cloneFrom(source);
        target.commit();

        assertThat(target.properties()).isEqualTo(source.properties());
        assertThat(target.defaultColumnWidth()).isEqualTo(20);
        assertThat(target.maxHeadIndex()).isEqualTo(source.maxHeadIndex());
        // Walks every source cell and compares it with the target cell at the same path; each
        // feature must be equal but a separate object, so changing one leaves the other unchanged.
        source.scanUp2Down(c -> {
            Segment.Header.Cell t = target.cell(c.path());
            assertThat(List.of(t.name(), t.width(), t.cellType(), t.excelX()))
                    .as(c.path()).isEqualTo(List.of(c.name(), c.width(), c.cellType(), c.excelX()));
            assertThat(t.feature()).isEqualTo(c.feature()).isNotSameAs(c.feature());
        });
        // The virtual flag is copied too, so items.sku again moves up to row 0.
        assertThat(cell(target, "items").isVirtual()).isTrue();
        assertThat(cell(target, "items.sku").getExcelY()).isZero();
        assertThat(target.heightExcludeVirtual()).isEqualTo(source.heightExcludeVirtual());
    }

    @Test
    void missingPathsAndChangesAfterCommitAreRefused() {
        HeaderImpl h = new HeaderImpl();
        h.root("a");
        h.children("a", "b");
        // A missing parent path is refused with IllegalArgumentException; for the dotted path
        // a.zz, the message names the missing part, 'zz'.
        assertThatThrownBy(() -> h.upset("x", "y", null)).isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("'x' is missing");
        assertThatThrownBy(() -> h.children("a.zz", "y")).isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("'zz' is missing");

        // A second commit is accepted and the layout stays the same: with only a and its child b,
        // height is 1.
        h.commit();
        h.commit();
        assertThat(h.height()).isEqualTo(1);
        // Each kind of change, whether adding a root, an upset, children, a virtual cell or a
        // delete, throws the same message once the header is committed, and the tree stays as it
        // was.
        for (Runnable change : List.<Runnable>of(() -> h.root("c"), () -> h.upset("a", "c", null),
                () -> h.children("a", List.of("c")), () -> h.upsetAsVirtual(null, "c"), () -> h.delete("a", "b"))) {
            assertThatThrownBy(change::run).isInstanceOf(IllegalArgumentException.class)
                    .hasMessage("header was fixed, cannot modify");
        }
        assertThat(h.properties()).containsExactly("a", "b");
    }

    /**
     * Casts to HeaderCellImpl, on which these tests call isVirtual and getExcelY.
     */
    private static HeaderCellImpl cell(HeaderImpl h, String path) {
        return (HeaderCellImpl) h.cell(path);
    }
}
