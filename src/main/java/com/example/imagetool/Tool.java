/*
 * Compresses an image file toward a byte budget for a Weex JavaScript caller and reports the
 * outcome as a JSON object with code, msg and either filePath or error. imageCompressToByteOptions
 * validates the options on the UI thread, then starts a worker thread that calls compressAsFile.
 * compressAsFile either returns the original path when the file is already small enough or hands
 * the file to Luban, which writes its output into the source file's directory. Every result,
 * success or failure, is posted as a message to mHander, so callbacks from compressAsFile run on
 * the handler's thread rather than the worker or Luban thread.
 */
package com.example.imagetool;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.File;
import java.io.FileInputStream;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class Tool extends WXSDKEngine.DestroyableModule {
    public static final int QUALITY_DEFAULT = 720;
    public static final int QUALITY_720P = 720;
    // 1 mb
    public static final int SIZE_1MB = 1024 * 1024;
    // 1 kb
    public static final int SIZE_1KB = 1024;

    /**
     * A Handler built without a Looper argument binds to the Looper of the thread that creates
     * this module. Each message's obj must be a Pair of the JS callback and its result JSON, which
     * is the only shape compressAsFile posts.
     */
    private Handler mHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 每条消息带着发起压缩的回调
            Pair<JSCallback, JSONObject> answer = (Pair<JSCallback, JSONObject>) msg.obj;
            JSCallback callBack = answer.first;
            JSONObject result = answer.second;
            // The callback is checked here because imageCompressToByteOptions passes whatever
            // callback it received, which may be null.
            if(callBack != null){
                callBack.invokeAndKeepAlive(result);
            }
        }
    };

    /**
     * 外部调用图片压缩方法。
     * 此方法将压缩后的图片保存在tempCompressDir路径下。
     *
     * @param config           Bitmap.Config
     * @param originalFile     原文件
     * @param tempCompressDir  压缩图片保存到的路径。
     * @param compressedSizeBytes 压缩后的大小
     * @param callback         压缩完成回调方法
     */
    public void compressAsFile(Bitmap.Config config,final File originalFile, String tempCompressDir, final int compressedSizeBytes, final JSCallback callback) {
        try {
            FileInputStream fis = new FileInputStream(originalFile);
            // available() serves as the file size. A file at or under the budget is reported
            // unchanged, for example 800,000 bytes against a toByte of 1,048,576.
            int available = fis.available();
            fis.close();
            if(available <= compressedSizeBytes) {
                JSONObject result = new JSONObject();
                result.put("code",1);
                result.put("msg","压缩成功");
                result.put("filePath",originalFile.getAbsolutePath());
                Message msg = new Message();
                msg.obj = Pair.create(callback, result);
                mHander.sendMessage(msg);
                return;
            }

            // The context comes from the Weex instance that owns this module, so this runs only
            // after the module is attached to one.
            Luban.with(mWXSDKInstance.getContext())
                    .load(originalFile)
                    .ignoreBy(compressedSizeBytes / SIZE_1KB)                       // 忽略不压缩图片的大小
                    .setTargetDir(tempCompressDir)                        // 设置压缩后文件存储位置
                    .filter(new CompressionPredicate() {
                        @Override
                        public boolean apply(String path) {
                            // Compression is applied only to non-empty paths that do not end in
                            // ".gif", compared case-insensitively.
                            return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                        }
                    })
                    .setCompressListener(new OnCompressListener() { //设置回调
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(File file) {
                            JSONObject result = new JSONObject();
                            result.put("code",1);
                            result.put("msg","压缩成功");
                            result.put("filePath",file.getAbsolutePath());
                            Message msg = new Message();
                            msg.obj = Pair.create(callback, result);
                            mHander.sendMessage(msg);

                        }

                        @Override
                        public void onError(Throwable e) {
                            JSONObject result = new JSONObject();
                            result.put("code",0);
                            result.put("msg","压缩失败");
                            result.put("error",e.toString());
                            Message msg = new Message();
                            msg.obj = Pair.create(callback, result);
                            mHander.sendMessage(msg);
                        }
                    }).launch();    //启动压缩

        } catch (Exception e) {
            // This catches failures in the size probe or in building the Luban request, such as a
            // file that cannot be opened.
            e.printStackTrace();
            JSONObject result = new JSONObject();
            result.put("code",0);
            result.put("msg","图片压缩失败");
            result.put("error",e.toString());
            Message msg = new Message();
            msg.obj = Pair.create(callback, result);
            mHander.sendMessage(msg);
        }
    }

    @Override
    public void destroy() {

    }

    /**
     * @param path 文件地址
     */
    @JSMethod(uiThread = true)
    public void removeImgeFile(String path) {
        // Only an existing file is deleted, and nothing is reported back to JavaScript either way.
        File file = new File(path);
        if(file.exists()) {
            file.delete();
        }
    }

    /**
     *
     * @param options.path 文件地址
     * @param options.toByte 需要压缩到多少bytes
     * @param callback 压缩完成回调方法 返回 code filepath
     */
    @JSMethod(uiThread = true)
    public void imageCompressToByteOptions(JSONObject options, final JSCallback callback) {
        //获取 文件路径
        final String path = options.getString("path");
        JSONObject result = new JSONObject();
        if(path == null) {
            result.put("code",0);
            result.put("msg","请传图片路径");
            if(callback != null) {
                callback.invoke(result);
            }
            return;
        }
        File fileOpt = new File(path);
        if(!fileOpt.exists()) {
            result.put("code",0);
            result.put("msg","获取图片资源失败，请检查图片路径是否正确");
            if(callback != null) {
                callback.invoke(result);
            }
            return;
        }
        //获取目录路径
        final String rootPath = path.substring(0,path.lastIndexOf("/"));
        //获取 压缩大小
        final int toByte = options.getIntValue("toByte");
        if( toByte <= 0 ) {
            result.put("code",0);
            result.put("msg","压缩大小不能小于等于0");
            if(callback != null) {
                callback.invoke(result);
            }
            return;
        }

        //获取文件名称
        String fileName = getFileName(path);
        if(fileName == null) {
            result.put("code",0);
            result.put("msg","资源路径有误");
            if(callback != null) {
                callback.invoke(result);
            }
            return;
        }

        // The compression runs off the UI thread so a large image does not block it. Results reach
        // the callback through mHander, not through this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    File originalFile = new File(path);
                    Bitmap.Config config = Bitmap.Config.ARGB_8888;
                    compressAsFile(config, originalFile,rootPath, toByte, callback);

                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * The substring after the last "/" is returned, extension included, once both "/" and "."
     * occur anywhere in the path. The dot may sit in a directory name, so "/a.b/c" returns "c".
     */
    public String getFileName(String pathandname){

        int start=pathandname.lastIndexOf("/");
        int end=pathandname.lastIndexOf(".");
        if(start!=-1 && end!=-1){
            return pathandname.substring(start+1);
        }else{
            return null;
        }

    }
}
