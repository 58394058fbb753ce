/*
 * Holds the fields needed to ask for work on a read job, with a getter and setter for each field
 * and value-based equals, hashCode and toString over all five fields. A new instance has null
 * strings, taskId 0 and test false until the setters run. No setter checks its argument, so null
 * strings and any long taskId are kept as given.
 */
package com.teldatro.iohub.sdk.model.instream;

import com.teldatro.kernel.shared.Model;

/**
 * Mutable request naming a read job by client app, client node, uri and taskId, plus a test flag.
 * All five fields decide equality and the hash, so requests differing only in the flag are
 * unequal.
 */
public class ReadJobAssignWorkRequest implements Model {
    private String clientApp;
    private String clientNode;
    private String uri;
    /**
     * Primitive, so an unset taskId is 0 and cannot be told apart from a real taskId 0 in equals
     * or hashCode.
     */
    private long taskId;
    /**
     * Defaults to false, and its getter is isTest rather than getTest, as the bean convention uses
     * for a primitive boolean.
     */
    private boolean test;

    public String getClientApp() {
        return this.clientApp;
    }

    public String getClientNode() {
        return this.clientNode;
    }

    public String getUri() {
        return this.uri;
    }

    public long getTaskId() {
        return this.taskId;
    }

    public boolean isTest() {
        return this.test;
    }

    public void setClientApp(final String clientApp) {
        this.clientApp = clientApp;
    }

    public void setClientNode(final String clientNode) {
        this.clientNode = clientNode;
    }

    public void setUri(final String uri) {
        this.uri = uri;
    }

    public void setTaskId(final long taskId) {
        this.taskId = taskId;
    }

    public void setTest(final boolean test) {
        this.test = test;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ReadJobAssignWorkRequest)) {
            return false;
        }
        final ReadJobAssignWorkRequest other = (ReadJobAssignWorkRequest) o;
        // Asks the other object's canEqual, so a subclass that overrides canEqual can refuse a
        // plain instance and equality stays symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        if (this.getTaskId() != other.getTaskId()) {
            return false;
        }
        // Primitives are compared before the string fields.
        if (this.isTest() != other.isTest()) {
            return false;
        }
        // Each string is compared null-safely: null matches only null, and otherwise String.equals
        // decides, so case and whitespace differences make requests unequal.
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
     * Override this together with equals and hashCode in a subclass that adds fields, or a parent
     * and a child instance can be equal one way only.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ReadJobAssignWorkRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $taskId = this.getTaskId();
        // Folds the long by XORing its high and low 32 bits, so taskId 4294967296 hashes like
        // taskId 1, while equals still separates them.
        result = result * PRIME + (int) ($taskId >>> 32 ^ $taskId);
        // A boolean adds 79 for true and 97 for false. With taskId 0, test false and three null
        // strings the hash runs 59, 3578, 211145, 12457598, 734998325. test true gives a different
        // value.
        result = result * PRIME + (this.isTest() ? 79 : 97);
        final Object $clientApp = this.getClientApp();
        // A null string adds 43 after the multiply by 59, and int overflow wraps without error.
        result = result * PRIME + (($clientApp == null) ? 43 : $clientApp.hashCode());
        final Object $clientNode = this.getClientNode();
        result = result * PRIME + (($clientNode == null) ? 43 : $clientNode.hashCode());
        final Object $uri = this.getUri();
        result = result * PRIME + (($uri == null) ? 43 : $uri.hashCode());
        return result;
    }

    public String toString() {
        return "ReadJobAssignWorkRequest(clientApp=" + this.getClientApp() + ", clientNode=" + this.getClientNode()
                + ", uri=" + this.getUri() + ", taskId=" + this.getTaskId() + ", test=" + this.isTest() + ")";
    }
}
