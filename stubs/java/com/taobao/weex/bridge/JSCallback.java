// Stand-in for the uni-app host's weex module API (com.taobao.weex), which no registry serves:
// the host hands a JSCallback in; invoke answers once, invokeAndKeepAlive may answer again.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
