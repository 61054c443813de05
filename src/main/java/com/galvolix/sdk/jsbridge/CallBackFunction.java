/*
 * Single-method callback that receives a string reply.
 */
package com.galvolix.sdk.jsbridge;

public interface CallBackFunction {

    public void onCallBack(String data);

}
