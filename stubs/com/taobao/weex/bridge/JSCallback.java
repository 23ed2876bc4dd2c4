// Stand-in for the Weex host's callback to JS, which no registry serves: the host hands it in.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Answers JS once; the callback is then released. */
    void invoke(Object data);

    /** Answers JS and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
