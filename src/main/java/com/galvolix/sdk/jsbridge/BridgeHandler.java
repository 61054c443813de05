/*
 * Contract for handling an incoming string and answering through a CallBackFunction.
 */
package com.galvolix.sdk.jsbridge;

public interface BridgeHandler {

    public void handler(String data, CallBackFunction function);

}
