// Stand-in for the maker's shared library class spring.rbac.SessionImpl: only the members this project calls.
package com.teldatro.module.shared.spring.rbac;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.teldatro.kernel.shared.Model;
import com.teldatro.module.shared.Session;
import lombok.Data;

/**
 * A session as sent in a task (JSON): the user and the client they use.
 */
@Data
public class SessionImpl implements Session, Model {

    private UserInfo userInfo;
    private ClientInfo clientInfo;

    @JsonIgnore
    @Override
    public Integer getUserId() {
        return userInfo == null ? null : userInfo.getUserId();
    }

    @JsonIgnore
    @Override
    public Integer getGroupId() {
        return userInfo == null ? null : userInfo.getGroupId();
    }

    @JsonIgnore
    public String getUserName() {
        return userInfo == null ? null : userInfo.getUserName();
    }
}
