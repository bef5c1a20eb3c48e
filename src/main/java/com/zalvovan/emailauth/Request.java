package com.zalvovan.emailauth;

import java.util.HashMap;
import java.util.Map;

/**
 * A request to the e-mail account kit (EmailAuth.execute): an action (EmailAuth.AUTHENTICATE, ...),
 * its parameters, and the callback that gets its Response.
 */
public class Request {
    public int action;
    /**
     * Which names and values are expected depends on the action.
     */
    public Map<String, Object> params = new HashMap<>();
    public Callback callback;
}
