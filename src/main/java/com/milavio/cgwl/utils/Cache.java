package com.milavio.cgwl.utils;

import com.milavio.cgwl.pojo.UserInfo;

/**
 * What the app keeps in memory while it runs: the logged-in user.
 */
public class Cache {

    public static UserInfo userinfo = new UserInfo();
}
