// Stand-in for the maker's shared library class Model: only the members this project calls.
package com.teldatro.kernel.shared;

import java.io.Serializable;

/**
 * Marker of the data models sent as JSON between client, control and worker.
 */
public interface Model extends Serializable {
}
