// Stand-in for the maker's shared library class Session: only the members this project calls.
package com.teldatro.module.shared;

/**
 * The user a request or task acts for.
 */
public interface Session {

    /**
     * Holds the calling thread's session.
     */
    ThreadLocal<Session> CURRENT = new ThreadLocal<>();

    Integer getUserId();

    Integer getGroupId();

    /**
     * The calling thread's session holder; its get() is null when no session was set.
     */
    static ThreadLocal<Session> getOrCreate() {
        return CURRENT;
    }
}
