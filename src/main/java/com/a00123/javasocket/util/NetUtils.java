/*
 * Low-level helpers for the socket code: big-endian conversion between numbers and bytes, IP
 * string parsing and a time-varying number derived from an IP, time strings, app version and
 * network state from Android services, a shortened MD5 hex, and an expiring IP cache. Cached
 * values go through IpCache as the value, a separator and the save time in milliseconds.
 * getCachedIp splits them again and clears entries older than IpCache's expiry, reporting that
 * through IpReporter.
 */
package com.a00123.javasocket.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.TextUtils;

import com.a00123.javasocket.core.log.IpReporter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NetUtils {
    private static final String IP_QUERY_URL = "http://lookup.example/api/timely/visitorip";
    /**
     * getCachedIp splits stored strings at the first occurrence of this sequence, so the value
     * part must not contain it.
     */
    private static final String CACHE_SEPARATOR = "&$^";

    /**
     * Writes the value high byte first: 258 becomes {0,0,1,2} and -1 becomes {-1,-1,-1,-1}.
     */
    public static byte[] intToBytes(int value) {
        byte[] src = new byte[4];
        src[0] = (byte) ((value >> 24) & 0xFF);
        src[1] = (byte) ((value >> 16) & 0xFF);
        src[2] = (byte) ((value >> 8) & 0xFF);
        src[3] = (byte) (value & 0xFF);
        return src;
    }

    /**
     * Each dotted part fills one byte in order, and the byte cast keeps only the low 8 bits, so
     * 200 is stored as -56. Fewer than four parts leave trailing zeros. More than four throw
     * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
     */
    public static byte[] ipToBytes(String ip) {

        byte[] rs = new byte[4];
        String[] ipStrs = ip.split("\\.");
        for (int i = 0; i < ipStrs.length; i++) {
            rs[i] = (byte) Integer.parseInt(ipStrs[i]);
        }
        return rs;
    }

    /**
     * Fills the array from the last index back, so the result is high byte first; 1000 gives
     * {0x03, 0xE8}. Shifting a negative short brings in sign bits, but each step keeps only the
     * low 8 bits.
     */
    public static byte[] shortToBytes(short n) {
        byte[] b = new byte[2];
        for (int i = b.length - 1; i >= 0; i--) {
            b[i] = (byte) (n & 0xff);
            n >>= 8;
        }
        return b;
    }

    public static int ipToHashCode(String ip) {
        if (ip == null || "".equals(ip.trim())
                || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return 0;
        }

        String ipLsubstring = ip.substring(ip.lastIndexOf(".") + 1);

        int ipLint = (Integer.valueOf(ipLsubstring) % 5) * 10000 + 10000;

        long ipl = ipToLong(ip) % 5000;

        Calendar now = Calendar.getInstance();

        long sum1 = ipl + ipLint + now.get(Calendar.MINUTE)
                + now.get(Calendar.DAY_OF_YEAR);

        return (int) sum1;
    }

    /**
     * Treats the four parts as base-256 digits, computed in long so parts above 127 cannot
     * overflow an int.
     */
    private static Long ipToLong(String ipl) {
        String[] ipSlist = ipl.split("\\.");
        return Long.parseLong(ipSlist[0]) * 256 * 256 * 256
                + Long.parseLong(ipSlist[1]) * 256 * 256
                + Long.parseLong(ipSlist[2]) * 256 + Long.parseLong(ipSlist[3]);

    }

    /**
     * A new formatter per call keeps threads from sharing SimpleDateFormat, which holds mutable
     * state.
     */
    @SuppressLint("SimpleDateFormat")
    public static String currentTimeString() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return df.format(date);
    }

    @SuppressLint("SimpleDateFormat")
    public static String currentTimeMillisString() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        return df.format(new Date());
    }

    /**
     * Returns null when the package manager cannot find this app's own package.
     */
    public static String getAppVersion(Context con) {
        String versionName = null;
        PackageManager pm = con.getPackageManager();

        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(con.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getAppSecret() {
        return "your_app_secret";
    }

    /**
     * False when the connectivity service is unavailable, no network is active, or the active
     * network is not in the CONNECTED state.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    // middle 16 hex characters of the MD5 digest
    public static String md5Short(String str) {
        // Null or empty input returns "" without hashing.
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes());
            String hex = "";
            // Each byte becomes two lowercase hex digits, giving 32 characters; substring(8, 24)
            // keeps characters 8 through 23.
            for (int i = 0; i < digest.length; i++) {
                String part = Integer.toHexString(digest[i] & 0xff);
                if (part.length() == 1) {
                    part = "0" + part;
                }
                hex = hex + part;
            }
            return hex.substring(8, 24);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Clears the BEST, VALID and VALID_LIST entries for this user by writing null to each.
     */
    public static void clearCache(Context context, Integer userid) {
        IpCache.put(context, userid, IpCache.CacheType.BEST, null);

        IpCache.put(context, userid, IpCache.CacheType.VALID, null);

        IpCache.put(context, userid, IpCache.CacheType.VALID_LIST, null);
    }

    // stores the value together with the time it was saved
    public static void saveCache(Context context, Integer userid,
                                 IpCache.CacheType type, String ip) {

        String needCache = ip + CACHE_SEPARATOR + new Date().getTime();

        IpCache.put(context, userid, type, needCache);

    }

    /**
     * Returns the value part when the entry holds a separator and its age is within the expiry.
     * Returns "" for entries without a separator, and also for expired ones, which are overwritten
     * with "" and reported. An empty or null stored value is returned unchanged.
     */
    public static String getCachedIp(Context context, Integer userid, IpCache.CacheType cache) {

        String data = IpCache.get(context, userid, cache);

        if (!TextUtils.isEmpty(data)) {

            if (!data.contains(CACHE_SEPARATOR)) {
                return "";
            }
            int separatorIndex = data.indexOf(CACHE_SEPARATOR);
            if (separatorIndex == -1) {
                return "";
            }
            // The text after the separator is the save time; a non-numeric suffix makes
            // Long.parseLong in isCacheValid throw NumberFormatException.
            if (!isCacheValid(context, userid, data.substring(separatorIndex + CACHE_SEPARATOR.length()))) {

                IpReporter.getInstance().report(
                        "获取到" + (cache.getKey().equals(IpCache.CacheType.BEST.getKey()) ? "IP" : "IP数组")
                                + "缓存:" + data.substring(0, separatorIndex));
                IpReporter.getInstance().report("缓存已过期");
                IpCache.put(context,
                        userid, cache, "");
                IpReporter.getInstance().report("清空缓存的数据");
                return "";

            }

            return data.substring(0, separatorIndex);

        } else {
            return data;
        }


    }

    // true while the saved time is within the cache expiry period
    public static boolean isCacheValid(Context context, Integer userid,
                                       String timestamp) {
        // The expiry is compared directly with the age in milliseconds, and an age exactly equal
        // to it still counts as valid.
        long expireTime = IpCache.getExpireTime(context, userid);

        Date now = new Date();
        return now.getTime() - Long.parseLong(timestamp) <= expireTime;
    }

    /**
     * True only when called on the thread owned by the main Looper.
     */
    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    // reads two bytes, high byte first, as shortToBytes writes them
    public static short bytesToShort(byte[] bytes) {
        return (short) (((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff));
    }
}
