/*
 * Per-user string store for cached IPs in SharedPreferences. Each user id gets its own file named
 * from the prefix, for example user 42 uses gysocket_ip_cache_42, with one key per CacheType.
 */
package com.a00123.javasocket.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存的IP缓存，每个用户id一个 SharedPreferences 存储
 */
public class IpCache {
    private static final String PREFS_PREFIX = "gysocket_ip_cache_";
    // 缓存有效期：一天
    private static final long EXPIRE_MS = 24 * 60 * 60 * 1000L;

    public enum CacheType {
        BEST("best_ip"), VALID("valid_ip"), VALID_LIST("valid_ip_list");

        private final String key;

        CacheType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private IpCache() {
    }

    private static SharedPreferences prefs(Context context, Integer userid) {
        return context.getSharedPreferences(PREFS_PREFIX + userid, Context.MODE_PRIVATE);
    }

    /**
     * value 为 null 时删除该项
     */
    public static void put(Context context, Integer userid, CacheType type, String value) {
        // apply() writes to disk in the background; the in-memory value is visible to get() at
        // once.
        prefs(context, userid).edit().putString(type.getKey(), value).apply();
    }

    public static String get(Context context, Integer userid, CacheType type) {
        // An empty string comes back when nothing is stored.
        return prefs(context, userid).getString(type.getKey(), "");
    }

    public static long getExpireTime(Context context, Integer userid) {
        // The arguments are not used; every user gets the fixed 86,400,000 ms.
        return EXPIRE_MS;
    }
}
