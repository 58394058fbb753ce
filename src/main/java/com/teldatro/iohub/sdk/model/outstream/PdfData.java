package com.teldatro.iohub.sdk.model.outstream;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * PDF part of an export commit. The SDK sets none of its content; the annotation lets Jackson
 * write it as {} and read it back.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PdfData implements Model {
}
