/*
 * Checks InMemoryOutStore: each segment gets a SegmentWriter, its header is built through
 * writer.header(), and rows are appended as maps, lists of maps or Model objects. A segment
 * appears in sdList, segment() and the store's capture only after both its writer and the store
 * are committed. Once the store is committed, new segments and appends are refused. The log field
 * collects the lines the store passes to its limit logger.
 */
package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.model.proto.OutStore;
import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.kernel.shared.JSONAccessor;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

/**
 * The memory store: segments in groups seen once committed, the header-only copy, the row limit and the
 * cancelled check, and a committed segment sent as JSON.
 */
class InMemoryOutStoreTest {

    /**
     * Lines given to the store's limit logger; the first test expects one "create segment
     * group:name" line for each segment created.
     */
    private final List<String> log = new ArrayList<>();

    /**
     * maxRows is the row limit passed to the store; rowLimitAndCancelStopAppends uses 2.
     */
    private InMemoryOutStore store(int maxRows) {
        InMemoryOutStore store = new InMemoryOutStore(2, maxRows);
        store.setLimitLogger(log::add);
        return store;
    }

    @Test
    void segmentsInGroupsAreSeenOnceCommitted() {
        InMemoryOutStore store = store(100);
        OutStore.SegmentWriter a = store.createSegment("a");
        // Segment b gets group g2; a has no group given and is later listed under "default".
        OutStore.SegmentWriter b = store.createSegment("b", "g2");
        a.header().upset(null, "no", null);
        a.append(Map.of("no", 1));
        // A list append adds each map as its own row, so after these calls and the model below, a
        // holds 1 + 2 + 1 = 4 rows.
        a.append(List.of(Map.of("no", 2), Map.of("no", 3)));
        HeaderImplTest.Order order = new HeaderImplTest.Order();
        order.no = "A4";
        // A Model row is kept as its JSON map, which includes fields left unset, such as
        // paid=false.
        a.append(order);
        store.group("g2").fileName("g2.xlsx");

        // The writer's capture shows its rows before commit, at most the given count; the store's
        // views stay empty until both commits.
        assertThat(a.capture(2)).containsExactly(Map.of("no", 1), Map.of("no", 2));
        assertThat(store.sdList()).isEmpty();
        assertThat(store.capture(10)).isEmpty();

        a.commit();
        // A second commit on the writer is accepted.
        a.commit();
        b.commit();
        store.commit();
        // After store.commit() the store refuses new segments and writers refuse rows, both with
        // UnsupportedOperationException.
        assertThatThrownBy(() -> store.createSegment("c")).isInstanceOf(UnsupportedOperationException.class);
        assertThatThrownBy(() -> a.append(Map.of("no", 5))).isInstanceOf(UnsupportedOperationException.class);

        assertThat(store.sdList()).extracting(Segment.SD::getName, Segment.SD::getGroup, Segment.SD::isMemory)
                .containsExactly(tuple("a", "default", true),
                        tuple("b", "g2", true));
        Segment sa = store.segment(store.sdList().get(0));
        assertThat(sa.rowList()).hasSize(4);
        assertThat(sa.rowList().get(3)).as("a model is stored as its JSON map").containsEntry("no", "A4")
                .containsEntry("paid", false);
        // The store's capture maps each segment name to at most 2 of its rows; b has none, so it
        // maps to an empty list.
        assertThat(store.capture(2)).containsOnlyKeys("a", "b").containsEntry("b", List.of())
                .containsEntry("a", List.of(Map.of("no", 1), Map.of("no", 2)));
        assertThat(store.getGroupMap().get("g2").getFileName()).isEqualTo("g2.xlsx");
        assertThat(store.runtimeStat().rowCount()).isEqualTo(4);
        assertThat(store.runtimeStat().segmentCount()).isEqualTo(2);
        // Per-segment row counts in creation order: a has 4 and b has 0.
        assertThat(store.stat().getSegmentStatList()).extracting(OutStore.SegmentStat::getRowCount).containsExactly(4, 0);
        assertThat(log).containsExactly("create segment default:a", "create segment g2:b");
    }

    @Test
    void cloneSegmentExcludeRowDataCopiesTheHeaderOnly() {
        InMemoryOutStore store = store(100);
        OutStore.SegmentWriter a = store.createSegment("a", "g");
        // The width and name functions give no a width of 11 and the name "No", and the returned
        // cell takes the bold font.
        a.header().upset(null, "no", p -> 11, p -> "No").fontBold(true);
        a.header().upset(null, "item", null);
        a.header().upsetAsVirtual("item", "sub");
        a.header().children("item.sub", "sku", p -> 6);
        a.title().title("Orders");
        a.append(Map.of("no", 1));
        a.commit();

        // The copy gets its own writer, with the same group, title and header but no rows, and it
        // shows in sdList only after that writer commits, here at index 1.
        OutStore.SegmentWriter copy = store.cloneSegmentExcludeRowData("a", "a2");
        copy.commit();
        // An unknown source segment name is refused with IllegalArgumentException.
        assertThatThrownBy(() -> store.cloneSegmentExcludeRowData("zz", "z2")).isInstanceOf(IllegalArgumentException.class);

        Segment s = store.segment(store.sdList().get(1));
        assertThat(s.name()).isEqualTo("a2");
        assertThat(s.group()).isEqualTo("g");
        assertThat(s.rowList()).isEmpty();
        assertThat(s.title().title()).isEqualTo("Orders");
        // The copied tree is listed level by level: no and item, then sub, then sku.
        assertThat(s.header().properties()).containsExactly("no", "item", "sub", "sku");
        assertThat(s.header().cell("item.sub.sku").width()).isEqualTo(6);
        assertThat(((HeaderCellImpl) s.header().cell("item.sub")).isVirtual()).isTrue();
        assertThat(s.header().cell("no").name()).isEqualTo("No");
        assertThat(s.header().cell("no").feature()).isEqualTo(a.header().cell("no").feature())
                .isNotSameAs(a.header().cell("no").feature());
        // no takes column 0, and item, sub and sku share column 1, so maxHeadIndex is 1.
        assertThat(s.header().maxHeadIndex()).isEqualTo(1);
    }

    @Test
    void rowLimitAndCancelStopAppends() {
        // With a limit of 2, two appends succeed and the third fails with the count it reached (3)
        // and the limit (2).
        InMemoryOutStore store = store(2);
        OutStore.SegmentWriter a = store.createSegment("a");
        a.append(Map.of("no", 1));
        a.append(Map.of("no", 2));
        assertThatThrownBy(() -> a.append(Map.of("no", 3))).isInstanceOf(IllegalStateException.class)
                .hasMessage("too many row: 3, max: 2");
        OutStore.SegmentWriter b = store.createSegment("b");
        // A single batch of three rows is refused as well.
        assertThatThrownBy(() -> b.append(List.of(Map.of("no", 1), Map.of("no", 2), Map.of("no", 3))))
                .isInstanceOf(IllegalStateException.class);

        // After cancel, appends throw CancellationException and the row is not kept, so capture
        // stays empty.
        store.runtimeStat().cancel();
        OutStore.SegmentWriter c = store.createSegment("c");
        assertThatThrownBy(() -> c.append(Map.of("no", 1))).isInstanceOf(CancellationException.class);
        assertThat(c.capture(10)).isEmpty();
    }

    @Test
    void committedSegmentSurvivesJson() {
        InMemoryOutStore store = store(100);
        OutStore.SegmentWriter w = store.createSegment("orders", "g");
        // The header is built from the Order fixture, and title, remark, meta and the border
        // feature are set so that all of them go through JSON.
        w.header().all(HeaderImplTest.Order.class);
        w.title().title("Orders");
        w.remark().remark("note");
        w.meta(Map.of("k", "v"));
        w.feature().supportBorder(true);
        HeaderImplTest.Order order = new HeaderImplTest.Order();
        order.no = "A1";
        order.amount = new BigDecimal("2.5");
        order.tags = List.of("x");
        HeaderImplTest.Item item = new HeaderImplTest.Item();
        item.sku = "s";
        item.qty = 3;
        order.items = List.of(item);
        w.append(order);
        w.commit();
        Segment segment = store.segment(store.sdList().get(0));

        // Formats the committed segment as JSON and reads it back as the Segment interface; it is
        // expected to come back as a SegmentImpl equal to the original.
        Segment back = JSONAccessor.impl().read(JSONAccessor.impl().format(segment), Segment.class);

        assertThat(back).isInstanceOf(SegmentImpl.class).isEqualTo(segment);
        // The committed layout survives the round trip: items.qty keeps column 6.
        assertThat(back.header().cell("items.qty").excelX()).isEqualTo(6);
        // The nested Item list is kept in the row as a list of field maps.
        assertThat(back.rowList().get(0)).containsEntry("items", List.of(Map.of("sku", "s", "qty", 3)));
    }
}
