package com.teldatro.iohub.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * One segment of a render task (RenderTaskModel). The SDK reads none of its content; the
 * annotation lets Jackson write it as {} and read it back.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class RenderSegment implements Model {
}
