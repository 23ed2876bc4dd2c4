/*
 * Runs Tool by hand under Robolectric. The run test reads the options and remove system properties
 * and builds a fresh Tool for each one it finds. It then prints what comes back. Answers stands in
 * for the JS callback, and await pumps the main looper so that answers posted there arrive before
 * the test ends. ToolTest reuses newTool and Answers.
 */
package com.example.imagetool;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Does the Weex host's part for the module and no more, under Robolectric as the Android host:
 * mvn test -Dtest=ToolExample -Doptions='{"path":"/abs/photo.jpg","toByte":102400}'
 * mvn test -Dtest=ToolExample -Dremove=/abs/file.jpg
 */
@RunWith(RobolectricTestRunner.class)
public class ToolExample {

    /** A module on an instance made on the application's context, as the host loads it. */
    static Tool newTool() {
        Tool tool = new Tool();
        // The field is set directly, in place of the host loading the module, and the instance
        // carries only the application context.
        tool.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        return tool;
    }

    /** The JS side's callback: prints each answer as one JSON line and keeps the last. */
    static class Answers implements JSCallback {
        JSONObject last;
        boolean keptAlive;

        @Override
        public void invoke(Object data) {
            answer(data, false);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            answer(data, true);
        }

        private void answer(Object data, boolean keepAlive) {
            // Each answer is cast to JSONObject, so data of any other type fails with
            // ClassCastException inside the caller's invoke.
            last = (JSONObject) data;
            keptAlive = keepAlive;
            System.out.println(last.toJSONString());
        }

        /** Lets the main looper run until an answer comes, 30 s at most. */
        JSONObject await() throws InterruptedException {
            // 600 rounds of 50 ms give the 30 s limit, and each round first idles the main looper
            // so that tasks posted to it run. A null return means no answer came in time, and run
            // does not check for that.
            for (int i = 0; last == null && i < 600; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            return last;
        }
    }

    @Test
    public void run() throws InterruptedException {
        String options = System.getProperty("options");
        // Either property may be absent, and with neither the test does nothing and passes.
        if (options != null) {
            Answers answers = new Answers();
            newTool().imageCompressToByteOptions(JSON.parseObject(options), answers);
            answers.await();
        }
        String remove = System.getProperty("remove");
        if (remove != null) {
            newTool().removeImgeFile(remove);
            System.out.println(remove + (new File(remove).exists() ? " is still there" : " is removed"));
        }
    }
}
