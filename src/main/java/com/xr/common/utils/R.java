package com.xr.common.utils;

import java.util.HashMap;

/**
 * 返回结果：code（成功为 0，失败为 500）、msg 和 data
 */
public class R extends HashMap<String, Object> {

    public static R ok(String msg) {
        R r = new R();
        r.put("code", 0);
        r.put("msg", msg);
        return r;
    }

    public static R ok(String msg, Object data) {
        R r = ok(msg);
        r.put("data", data);
        return r;
    }

    public static R error(String msg) {
        R r = new R();
        r.put("code", 500);
        r.put("msg", msg);
        return r;
    }
}
