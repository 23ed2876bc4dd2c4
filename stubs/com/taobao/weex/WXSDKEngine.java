// Stand-in for the Weex host engine, which no registry serves: only what Tool uses.
package com.taobao.weex;

public class WXSDKEngine {

    /** A module that the host loads into an instance and destroys with it. */
    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
