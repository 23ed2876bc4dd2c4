/*
 * Checks Tool's two JS methods against files in a temporary folder. imageCompressToByteOptions is
 * checked through ToolExample's Answers, and removeImgeFile through whether the file still exists.
 * All content comes from a Random seeded with 7, so each test writes the same bytes on every run.
 * noisyJpeg makes decodable images and bytes makes files that are no image. compress starts a call
 * and waits for its answer, while start only starts it, so one test can have two calls in flight
 * on one Tool. Success answers come with code 1 through invokeAndKeepAlive, and refusals with code
 * 0 through plain invoke.
 */
package com.example.imagetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ToolTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Random random = new Random(7);

    /** A noisy JPEG, a few hundred KB. */
    private File noisyJpeg(String name) throws IOException {
        int width = 1600;
        int height = 1000;
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is forced opaque and every RGB channel is random. Noise barely compresses,
            // which the first test needs to get a source over twice its target.
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        }
        return file;
    }

    private File bytes(String name, int size) throws IOException {
        byte[] data = new byte[size];
        random.nextBytes(data);
        // Random bytes form no image that a decoder accepts, which the error and refusal tests
        // rely on.
        return Files.write(new File(folder.getRoot(), name).toPath(), data).toFile();
    }

    private ToolExample.Answers compress(String path, int toByte) throws InterruptedException {
        ToolExample.Answers answers = start(ToolExample.newTool(), path, toByte);
        answers.await();
        return answers;
    }

    private static ToolExample.Answers start(Tool tool, String path, int toByte) {
        JSONObject options = new JSONObject();
        options.put("path", path);
        options.put("toByte", toByte);
        ToolExample.Answers answers = new ToolExample.Answers();
        tool.imageCompressToByteOptions(options, answers);
        return answers;
    }

    @Test
    public void compressesLargerImageIntoSmallerJpegInSameFolder() throws Exception {
        File image = noisyJpeg("photo.jpg");
        int toByte = 100 * 1024;
        // Guards the premise that the source is above 204800 bytes, twice the target, so the test
        // covers a real shrink.
        assertTrue(image.length() > 2 * toByte);

        ToolExample.Answers answers = compress(image.getAbsolutePath(), toByte);

        assertEquals(1, answers.last.getIntValue("code"));
        assertTrue(answers.keptAlive);
        File compressed = new File(answers.last.getString("filePath"));
        assertNotEquals(image, compressed);
        // The result is a different file, but it sits in the source's own folder rather than in a
        // cache folder.
        assertEquals(image.getParentFile(), compressed.getParentFile());
        assertTrue(compressed.length() < image.length());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(compressed.getPath(), bounds);
        // Decoding only the bounds reads the header, which is enough to check the written format
        // without loading pixels.
        assertEquals("image/jpeg", bounds.outMimeType);
    }

    @Test
    public void removesAnExistingFileAndLeavesAMissingOneAlone() throws Exception {
        File file = bytes("old.jpg", 10);
        ToolExample.newTool().removeImgeFile(file.getAbsolutePath());
        assertFalse(file.exists());

        // Removing the now missing file a second time must not throw, and it still leaves nothing
        // behind.
        ToolExample.newTool().removeImgeFile(file.getAbsolutePath());
        assertFalse(file.exists());
    }

    @Test
    public void fileThatNeedsNoCompressionAnswersItsOwnPathToItsOwnCaller() throws Exception {
        File small = bytes("small.jpg", 1000);
        File gif = bytes("anim.gif", 50 * 1024);
        Tool tool = ToolExample.newTool();
        ToolExample.Answers first = start(tool, small.getAbsolutePath(), 1000);
        ToolExample.Answers second = start(tool, gif.getAbsolutePath(), 1024);
        // The second call is awaited first, so each answer must reach its own callback while both
        // calls overlap on one Tool. The 1000-byte file sits exactly at its target, and the 50 KB
        // GIF exceeds its target yet still comes back under its own path.
        second.await();
        first.await();

        assertEquals(1, first.last.getIntValue("code"));
        assertEquals(small.getAbsolutePath(), first.last.getString("filePath"));
        assertEquals(1, second.last.getIntValue("code"));
        assertEquals(gif.getAbsolutePath(), second.last.getString("filePath"));
    }

    @Test
    public void fileThatIsNoImageAnswersError() throws Exception {
        File notImage = bytes("notes.jpg", 50 * 1024);
        // The file has a .jpg name but random bytes, and it is answered with code 0 and an error
        // text.
        ToolExample.Answers answers = compress(notImage.getAbsolutePath(), 1024);
        assertEquals(0, answers.last.getIntValue("code"));
        assertNotNull(answers.last.getString("error"));
    }

    @Test
    public void checksAnswerCodeZeroWithTheirMessages() throws Exception {
        ToolExample.Answers answers = new ToolExample.Answers();
        ToolExample.newTool().imageCompressToByteOptions(new JSONObject(), answers);
        // There is no await here, so this refusal must reach the callback before
        // imageCompressToByteOptions returns, or last would still be null.
        assertRefused(answers, "请传图片路径");

        String image = bytes("photo.jpg", 2048).getAbsolutePath();
        // A missing file is refused even though its toByte of 1024 is valid.
        assertRefused(compress(image + ".missing", 1024), "获取图片资源失败，请检查图片路径是否正确");
        assertRefused(compress(image, 0), "压缩大小不能小于等于0");
        answers = new ToolExample.Answers();
        // Leaving toByte out gets the same refusal as 0, again answered before the call returns.
        ToolExample.newTool().imageCompressToByteOptions(JSONObject.parseObject("{\"path\":\"" + image + "\"}"), answers);
        assertRefused(answers, "压缩大小不能小于等于0");
        // The file exists and the size is valid, yet a path with no extension is still refused.
        assertRefused(compress(bytes("photo", 2048).getAbsolutePath(), 1024), "资源路径有误");
    }

    private static void assertRefused(ToolExample.Answers answers, String msg) {
        assertEquals(0, answers.last.getIntValue("code"));
        assertEquals(msg, answers.last.getString("msg"));
        // Refusals come through plain invoke, so keptAlive stays false.
        assertFalse(answers.keptAlive);
    }
}
