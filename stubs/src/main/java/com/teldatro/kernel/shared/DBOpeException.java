// Stand-in for the maker's shared library class DBOpeException: only the members this project calls.
package com.teldatro.kernel.shared;

/**
 * A failed operation on stored data (e.g. a row log that cannot be synced to disk).
 */
public class DBOpeException extends RuntimeException {

    public DBOpeException(String message, Throwable cause) {
        super(message, cause);
    }
}
