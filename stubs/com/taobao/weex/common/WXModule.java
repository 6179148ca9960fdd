// Stand-in for the Weex host API that the uni-app host provides: the base of a native module.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    /**
     * Only this field is here, unlike Weex's WXModule, which also has activity hooks such as
     * onActivityResult.
     */
    public WXSDKInstance mWXSDKInstance;
}
