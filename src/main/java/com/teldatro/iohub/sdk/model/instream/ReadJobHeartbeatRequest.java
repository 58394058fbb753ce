/*
 * Holds the fields for a heartbeat on a read job, with a getter and setter for each field and
 * value-based equals, hashCode and toString over all five fields. equals checks identity, then
 * type, then the other side's canEqual, then taskId, then each string in declaration order,
 * stopping at the first difference. hashCode folds the same five fields in that order, so equal
 * objects hash alike as long as neither is changed in between.
 */
package com.teldatro.iohub.sdk.model.instream;

import com.teldatro.kernel.shared.Model;

/**
 * Mutable heartbeat request carrying the same client app, client node, uri and taskId as the
 * assign request, plus workNode and no test flag. workNode takes part in equality, so heartbeats
 * for one taskId from different work nodes are unequal.
 */
public class ReadJobHeartbeatRequest implements Model {
    private String clientApp;
    private String clientNode;
    /**
     * Not carried by the assign request; null is allowed and matches only another null in equals.
     */
    private String workNode;
    private String uri;
    private long taskId;

    public String getClientApp() {
        return this.clientApp;
    }

    public String getClientNode() {
        return this.clientNode;
    }

    public String getWorkNode() {
        return this.workNode;
    }

    public String getUri() {
        return this.uri;
    }

    public long getTaskId() {
        return this.taskId;
    }

    public void setClientApp(final String clientApp) {
        this.clientApp = clientApp;
    }

    public void setClientNode(final String clientNode) {
        this.clientNode = clientNode;
    }

    public void setWorkNode(final String workNode) {
        this.workNode = workNode;
    }

    public void setUri(final String uri) {
        this.uri = uri;
    }

    public void setTaskId(final long taskId) {
        this.taskId = taskId;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ReadJobHeartbeatRequest)) {
            return false;
        }
        final ReadJobHeartbeatRequest other = (ReadJobHeartbeatRequest) o;
        // Asks the other object's canEqual rather than this one's, so a subclass that overrides
        // canEqual can refuse a plain instance and a.equals(b) agrees with b.equals(a).
        if (!other.canEqual(this)) {
            return false;
        }
        // taskId is a primitive, so an unset value is 0 on both sides and matches.
        if (this.getTaskId() != other.getTaskId()) {
            return false;
        }
        // Null-safe comparison: null matches only null, and otherwise String.equals decides, so a
        // case difference in any name makes heartbeats unequal.
        final Object this$clientApp = this.getClientApp();
        final Object other$clientApp = other.getClientApp();
        if (this$clientApp == null) {
            if (other$clientApp != null) {
                return false;
            }
        } else if (!this$clientApp.equals(other$clientApp)) {
            return false;
        }
        final Object this$clientNode = this.getClientNode();
        final Object other$clientNode = other.getClientNode();
        if (this$clientNode == null) {
            if (other$clientNode != null) {
                return false;
            }
        } else if (!this$clientNode.equals(other$clientNode)) {
            return false;
        }
        final Object this$workNode = this.getWorkNode();
        final Object other$workNode = other.getWorkNode();
        if (this$workNode == null) {
            if (other$workNode != null) {
                return false;
            }
        } else if (!this$workNode.equals(other$workNode)) {
            return false;
        }
        final Object this$uri = this.getUri();
        final Object other$uri = other.getUri();
        if (this$uri == null) {
            if (other$uri != null) {
                return false;
            }
        } else if (!this$uri.equals(other$uri)) {
            return false;
        }
        return true;
    }

    /**
     * Override together with equals and hashCode in any subclass that adds fields, otherwise a
     * parent and child instance can compare equal one way only.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ReadJobHeartbeatRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        // With every field unset, the hash runs 59, 3524, 207959, 12269624 and 723907859 as taskId
        // 0 and the four null strings are folded in.
        int result = 1;
        final long $taskId = this.getTaskId();
        // High and low halves are XORed. taskId -1 is all ones in both halves, so it folds to 0
        // and hashes like taskId 0. Equality is unaffected.
        result = result * PRIME + (int) ($taskId >>> 32 ^ $taskId);
        final Object $clientApp = this.getClientApp();
        // Each null string adds 43 after the multiply by 59, a non-null one adds its String
        // hashCode, and int overflow wraps silently.
        result = result * PRIME + (($clientApp == null) ? 43 : $clientApp.hashCode());
        final Object $clientNode = this.getClientNode();
        result = result * PRIME + (($clientNode == null) ? 43 : $clientNode.hashCode());
        final Object $workNode = this.getWorkNode();
        result = result * PRIME + (($workNode == null) ? 43 : $workNode.hashCode());
        final Object $uri = this.getUri();
        result = result * PRIME + (($uri == null) ? 43 : $uri.hashCode());
        // Every field has a setter, so changing one after the object is stored in a HashSet or as
        // a HashMap key changes this value and leaves the entry in the wrong bucket.
        return result;
    }

    public String toString() {
        return "ReadJobHeartbeatRequest(clientApp=" + this.getClientApp() + ", clientNode=" + this.getClientNode()
                + ", workNode=" + this.getWorkNode() + ", uri=" + this.getUri() + ", taskId=" + this.getTaskId() + ")";
    }
}
