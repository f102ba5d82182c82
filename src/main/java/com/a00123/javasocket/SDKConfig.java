/*
 * Static settings for the whole process: the game id and an environment label, both written by
 * GYSocket's init overloads.
 */
package com.a00123.javasocket;

import android.text.TextUtils;

import com.a00123.javasocket.access.SocketConfig;

/*
 * 一些全局配置
 */

public class SDKConfig {

    public static final String version = "3.3.4";
    public static final String sdkType = "Android";
    public static String environmentURL = "northwind";
    public static Integer AppID;

    private SDKConfig(){

    }

    public static void setAppID(Integer appID){
        AppID = appID;
    }

    public static void setEnvironment(String environmentURL) {
        SDKConfig.environmentURL = environmentURL;
    }

    protected static void setSocketConfig(SocketConfig socketConfig){
        setAppID(socketConfig.getmGameID());
        String tcpUrl = socketConfig.getmTcpUrl();
        if(!TextUtils.isEmpty(tcpUrl)){
            // The label is the second dot-separated part of the TCP URL, so "tcp.staging.host"
            // gives "staging". A URL with no dot leaves the environment unchanged.
            String [] urlStrs = tcpUrl.split("\\.");
            if(urlStrs.length >= 2){
                setEnvironment(urlStrs[1]);
            }
        }
    }

}
