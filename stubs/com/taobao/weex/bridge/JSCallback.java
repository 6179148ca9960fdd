// Stand-in for the Weex host API that the uni-app host provides: a JS function handed to a module method.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
