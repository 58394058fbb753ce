/*
 * Checks that both chain types pass an event to each member of their list, in list order. The
 * empty anonymous IOEvent only triggers the chains. Each lambda appends its tag to one shared
 * list, so the list shows the order of calls.
 */
package com.teldatro.iohub.sdk;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class IOEventChainTest {

    @Test
    void chainsRunTheirMembersInListOrder() {
        List<String> seen = new ArrayList<>();
        IOEvent event = new IOEvent() {
        };
        IOEventChainProcessor processor = new IOEventChainProcessor();
        processor.setIoEventProcessorList(List.of(e -> seen.add("p1"), e -> seen.add("p2")));
        IOEventChainListener listener = new IOEventChainListener();
        listener.setIoEventProcessorList(List.of(e -> seen.add("l1"), e -> seen.add("l2")));

        processor.onEvent(event);
        listener.onEvent(event);

        assertEquals(List.of("p1", "p2", "l1", "l2"), seen);
    }
}
