// Stand-in for the maker's shared library class spring.rbac.UserInfo: only the members this project calls.
package com.teldatro.module.shared.spring.rbac;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class UserInfo implements Model {
    private Integer userId;
    private String userName;
    private Integer groupId;
}
