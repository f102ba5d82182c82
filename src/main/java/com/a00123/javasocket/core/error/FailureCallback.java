/*
 * Callback that receives an int error code when an operation fails.
 */
package com.a00123.javasocket.core.error;

/**
 * 失败回调，收到错误码
 */
public interface FailureCallback {
    void onFailure(int errorCode);
}
