package com.teldatro.iohub.sdk.client.outstream;

import com.teldatro.kernel.shared.Model;

/**
 * 作业参数
 *
 */
public interface RequestParamBody extends Model {
}
