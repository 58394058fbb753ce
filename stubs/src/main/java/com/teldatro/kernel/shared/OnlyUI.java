// Stand-in for the maker's shared library class OnlyUI: only the members this project calls.
package com.teldatro.kernel.shared;

import java.lang.annotation.Documented;

/**
 * Marks a member used only by the UI.
 */
@Documented
public @interface OnlyUI {
}
