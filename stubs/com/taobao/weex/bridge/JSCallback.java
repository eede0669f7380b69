/*
 * Stand-in for the Weex runtime's JSCallback, which no registry serves: the JS page's callback that
 * the host hands to a module method. invoke answers once; invokeAndKeepAlive may answer again.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
