/*
 * Static entry point of the SDK. Each init overload writes the game id to SDKConfig, and some
 * overloads also write an environment or a whole socket config. Only the first init that gets past
 * validation registers a log adapter with Logger and keeps the Context. Later inits still
 * overwrite SDKConfig but leave that Context and adapter as they are. Errors go through
 * runFaildCallBack, which logs the code and passes it to the callback stored by
 * setFailureCallBack, if one is set. The setPort overloads pass port lists to the PortManager
 * singleton.
 */
package com.a00123.javasocket;

import android.content.Context;
import android.text.TextUtils;

import com.a00123.javasocket.core.error.FailureCallback;
import com.a00123.javasocket.core.log.Log2;
import com.a00123.javasocket.access.SocketConfig;
import com.a00123.javasocket.connection.PortManager;
import com.koushikdutta.async.Util;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

/**
 * 入口，用来做一些初始化
 */
public class GYSocket {

    /**
     * Set by the first init that passes validation, so a repeated init does not add a second
     * adapter to Logger.
     */
    private static boolean isInit = false;
    /**
     * Stays null until an init passes validation, and then holds the Context from the first such
     * call only.
     */
    private static Context mContext;
    private GYSocket(){

    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * SDK初始化
     * @param context
     * @param gameID
     */
    public static void init(Context context,int gameID){
        Log2.debug("[Socket],客户端初始化SDK");
        Util.SUPRESS_DEBUG_EXCEPTIONS = true;

        //游戏appID为空的错误上报
        if (gameID <= 0) {
            // A zero or negative id reports code 2001 through the failure callback and returns
            // without touching SDKConfig or the init flag.
            runFaildCallBack(2001);
            return ;
        }

        SDKConfig.setAppID(gameID);


        if(!isInit){
            isInit = true;
            PrettyFormatStrategy logConfig = PrettyFormatStrategy.newBuilder()
                    .showThreadInfo(false)
                    .methodCount(0)
                    .methodOffset(7)
                    .tag("Northwind SDK")
                    .build();
            // methodCount(0) and showThreadInfo(false) drop the method and thread lines from each
            // pretty-printed log entry.
            Logger.addLogAdapter(new AndroidLogAdapter(logConfig));
            mContext = context;
        }
    }

    /**
     * SDK初始化
     * @param context
     * @param socketConfig
     */
    @Deprecated
    public static void init(Context context, SocketConfig socketConfig){
        Log2.debug("[Socket],客户端初始化SDK");
        Util.SUPRESS_DEBUG_EXCEPTIONS = true;

        // Unlike the int overload, this one throws on a bad field instead of reporting a code. The
        // checks run in order: config, game id, TCP URL, HTTP URL.
        if(socketConfig == null){
            throw new RuntimeException("需要先配置SocketConfig才能使用");
        }
        if(socketConfig.getmGameID() == null || socketConfig.getmGameID() <= 0){
            throw new RuntimeException("需要先配置游戏号才能使用");
        }
        if(TextUtils.isEmpty(socketConfig.getmTcpUrl())){
            throw new RuntimeException("需要先配置TCP域名才能使用");
        }
        if(TextUtils.isEmpty(socketConfig.getmHttpUrl())){
            throw new RuntimeException("需要先配置HTTP域名才能使用");
        }
        // Besides the game id, this also derives the environment from the TCP URL; see
        // SDKConfig.setSocketConfig.
        SDKConfig.setSocketConfig(socketConfig);

        if(!isInit){
            isInit = true;
            PrettyFormatStrategy logConfig = PrettyFormatStrategy.newBuilder()
                    .showThreadInfo(false)
                    .methodCount(0)
                    .methodOffset(7)
                    .tag("Northwind SDK")
                    .build();
            Logger.addLogAdapter(new AndroidLogAdapter(logConfig));
            mContext = context;
        }
    }

    /**
     * SDK初始化
     * @param context
     * @param gameID
     * @param environment
     */
    @Deprecated
    public static void init(Context context,Integer gameID,String environment){
        Log2.debug("[Socket],客户端初始化SDK");
        Util.SUPRESS_DEBUG_EXCEPTIONS = true;

        //游戏key为空的错误上报
        if (gameID == null || gameID <= 0) {
            // A null or non-positive id throws here rather than reporting through the failure
            // callback.
            throw new RuntimeException("游戏key不可为空");
        }


        SDKConfig.setAppID(gameID);

        // The value is stored as given, null included, and replaces the default environment value.
        SDKConfig.setEnvironment(environment);


        if(!isInit){
            isInit = true;
            PrettyFormatStrategy logConfig = PrettyFormatStrategy.newBuilder()
                    .showThreadInfo(false)
                    .methodCount(0)
                    .methodOffset(7)
                    .tag("Northwind SDK")
                    .build();
            Logger.addLogAdapter(new AndroidLogAdapter(logConfig));
            mContext = context;
        }
    }

    public static boolean isInit() {
        return isInit;
    }

    /**
     * Null until setFailureCallBack is called; error codes raised before that are only logged.
     */
    private static FailureCallback failureCallBack;

    /**
     * 执行失败回调
     * @param errorCode
     */
    public static void runFaildCallBack(int errorCode){
        Log2.error("error code = " + errorCode);
        if(failureCallBack != null){
            failureCallBack.onFailure(errorCode);
        }
    }

    /**
     * DEBUG模式开关
     * @param debug
     */
    public static void setDEBUG(boolean debug){
        // The flag goes to Log2 only; the Logger adapter added in init is not changed here.
        Log2.setDebug(debug);
    }

    /**
     * 设置失败回调
     * @param callback
     */
    public static void setFailureCallBack(FailureCallback callback){
        GYSocket.failureCallBack = callback;
    }

    /**
     * 初始化需要开放的端口（默认TCP）
     * @param port
     */
    public static void setPort(int [] port){
        // Opens TCP only; a port that is already open keeps its existing server.
        PortManager.getInstance().openTcpPorts(port);
    }

    /**
     * 设置端口，可以选择TCP/UDP
     * @param port
     * @param protocol
     */
    public static void setPort(int [] port,int protocol){
        // A protocol that is neither TCP nor UDP is reported by PortManager with code 3002.
        PortManager.getInstance().openPorts(port,protocol);
    }

}
