/*
 * Marker model type with no members, which WatermarkWriter binds as its second GenericWriter type
 * argument.
 */
package com.teldatro.iohub.sdk.model.proto;

import com.teldatro.kernel.shared.Model;

public interface TaskCreatedRequest extends Model {

}
