// Stand-in for the uni-app host's weex module API: the base of a native module; the host sets
// mWXSDKInstance before it calls the module.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
