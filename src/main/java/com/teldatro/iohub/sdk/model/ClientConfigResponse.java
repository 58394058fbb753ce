/*
 * Holds the client configuration values: a control IP string and two int ports, one of them for
 * the UI. Instances are mutable beans with value-based equality over all three fields. equals asks
 * the other object's canEqual before comparing fields, and hashCode folds the same three fields,
 * so equal objects hash alike.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;

public class ClientConfigResponse implements Model {

    private String controlIp;

    private int controlPort;

    private int controlUiPort;

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ClientConfigResponse)) return false;
        final ClientConfigResponse other = (ClientConfigResponse) o;
        // Asking the other side's canEqual lets a subclass that overrides it refuse the match, so
        // a.equals(b) and b.equals(a) stay consistent.
        if (!other.canEqual(this)) return false;
        if (this.getControlPort() != other.getControlPort()) return false;
        if (this.getControlUiPort() != other.getControlUiPort()) return false;
        final Object this$controlIp = this.getControlIp();
        final Object other$controlIp = other.getControlIp();
        // A null controlIp only equals another null controlIp; otherwise String.equals decides.
        if (this$controlIp == null ? other$controlIp != null : !this$controlIp.equals(other$controlIp)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ClientConfigResponse;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Each field is folded in as result*59+value, and a null IP adds 43; e.g. ports 8080 and 0
        // with a null IP give 1*59+8080=8139, then 8139*59+0=480201, then 480201*59+43=28331902.
        result = result * PRIME + this.getControlPort();
        result = result * PRIME + this.getControlUiPort();
        final Object $controlIp = this.getControlIp();
        result = result * PRIME + ($controlIp == null ? 43 : $controlIp.hashCode());
        return result;
    }

    public String toString() {
        // String concatenation prints a null IP as "null" rather than throwing.
        return "ClientConfigResponse(controlIp=" + this.getControlIp() + ", controlPort=" + this.getControlPort() + ", controlUiPort=" + this.getControlUiPort() + ")";
    }

    public String getControlIp() {
        return this.controlIp;
    }

    public int getControlPort() {
        return this.controlPort;
    }

    public int getControlUiPort() {
        return this.controlUiPort;
    }

    public void setControlIp(final String controlIp) {
        this.controlIp = controlIp;
    }

    public void setControlPort(final int controlPort) {
        this.controlPort = controlPort;
    }

    public void setControlUiPort(final int controlUiPort) {
        this.controlUiPort = controlUiPort;
    }
}
