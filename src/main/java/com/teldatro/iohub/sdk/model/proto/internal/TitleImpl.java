/*
 * Holds a segment's title text, written by title(String) or by the Lombok setter.
 */
package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * Title text of a segment.
 */
@Data
public class TitleImpl implements Segment.Title, Model {
    private String title;

    @Override
    public void title(String title) {
        // Replaces any earlier title, null included.
        this.title = title;
    }

    @Override
    public String title() {
        return title;
    }
}
