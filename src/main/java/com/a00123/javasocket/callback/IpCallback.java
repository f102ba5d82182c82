/*
 * Callback ending an IP lookup: the chosen IpDetail on success, nothing on failure.
 */
package com.a00123.javasocket.callback;

import com.a00123.javasocket.ip.model.IpDetail;

public interface IpCallback {
    void onSuccess(IpDetail ip);

    void onFailure();
}
