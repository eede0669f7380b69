/*
 * Stand-in for the Weex runtime's WXSDKEngine, which no registry serves: only the module base
 * class that BTWXModule extends. The host sets mWXSDKInstance, forwards the Activity's permission
 * results and calls destroy() when the page goes.
 */
package com.taobao.weex;

public class WXSDKEngine {
    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }

        public abstract void destroy();
    }
}
