/*
 * Stand-in for the Weex runtime's WXSDKInstance, which no registry serves: the page instance that
 * the host makes for the page's Activity.
 */
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
