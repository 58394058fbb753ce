// Stand-in for the maker's shared library class OnlyTest: only the members this project calls.
package com.teldatro.kernel.shared;

import java.lang.annotation.Documented;

/**
 * Marks a member used only by local tests.
 */
@Documented
public @interface OnlyTest {
}
