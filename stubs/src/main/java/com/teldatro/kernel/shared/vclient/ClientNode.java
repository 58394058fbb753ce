// Stand-in for the maker's shared library class vclient.ClientNode: only the members this project calls.
package com.teldatro.kernel.shared.vclient;

import lombok.Data;

import java.util.UUID;

/**
 * The node this client runs as.
 */
public interface ClientNode {

    /**
     * A random id of this JVM, made once at start.
     */
    String UUID_STR = UUID.randomUUID().toString();

    String node();

    String app();

    @Data
    class ClientNodeImpl implements ClientNode {
        private String node;
        private String app;
        private String ip;
        private int port;
        private String servletPath;

        @Override
        public String node() {
            return node;
        }

        @Override
        public String app() {
            return app;
        }
    }
}
