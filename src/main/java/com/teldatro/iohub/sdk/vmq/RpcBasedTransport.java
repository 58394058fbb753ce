/*
 * Client-to-server transport extended with a call that commits consumer offsets.
 */
package com.teldatro.iohub.sdk.vmq;

import com.teldatro.kernel.shared.vclient.Client2ServerTransport;

public interface RpcBasedTransport extends Client2ServerTransport {
    RecordCommitResponse commit(RecordCommitRequest request);
}
