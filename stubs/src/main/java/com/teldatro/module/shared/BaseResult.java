// Stand-in for the maker's shared library class BaseResult: only the members this project calls.
package com.teldatro.module.shared;

import lombok.Data;

/**
 * A reply: success flag, data, and a message when it failed.
 */
@Data
public class BaseResult<T> {

    private boolean success;
    private T data;
    private String message;

    public static <T> BaseResult<T> success(T data) {
        BaseResult<T> result = new BaseResult<>();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }

    public static <T> BaseResult<T> error(T data, String message) {
        BaseResult<T> result = new BaseResult<>();
        result.setSuccess(false);
        result.setData(data);
        result.setMessage(message);
        return result;
    }
}
