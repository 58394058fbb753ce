// Stand-in for the maker's shared library class OnlyPrivate: only the members this project calls.
package com.teldatro.kernel.shared;

import java.lang.annotation.Documented;

/**
 * Marks a member used only inside the product, not by hosts.
 */
@Documented
public @interface OnlyPrivate {
}
