// Stand-in for the Weex host API that the uni-app host provides: the page a module belongs to.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context mContext;

    /**
     * Only the context is kept in this stub, whereas Weex's WXSDKInstance also renders and runs
     * the page.
     */
    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
