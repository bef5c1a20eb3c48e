package com.zalvovan.emailauth;

import java.util.Map;

/** The answer to a Request: 0 on success, with the action's data; null data on a failure. */
public class Response {
    public int resultCode;
    public String resultMessage;
    /**
     * Null on a failure. Otherwise the keys depend on the request's action.
     */
    public Map<String, Object> resultData;
}
