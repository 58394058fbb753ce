// Stand-in for the maker's shared library class spring.rbac.ClientInfo: only the members this project calls.
package com.teldatro.module.shared.spring.rbac;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.Locale;

@Data
public class ClientInfo implements Model {
    private Locale locale;
}
