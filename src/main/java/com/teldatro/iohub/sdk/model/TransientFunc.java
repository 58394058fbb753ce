/*
 * Runnable subtype that adds no methods, so implementations are run through run().
 */
package com.teldatro.iohub.sdk.model;

public interface TransientFunc extends Runnable {
}
