// A small working replacement for Luban 1.x, which no registry serves: only the members Tool calls.
// It really compresses: BitmapFactory decodes at a power-of-two sample size that brings the longer
// side to 1280 px at most, and Bitmap.compress writes a JPEG at quality 60 into the target folder.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Luban {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 60;

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private File file;
        /**
         * This starts at 0, so without ignoreBy every file that the filter lets through is
         * compressed, whereas Luban's own builder starts at 100 KB.
         */
        private int ignoreByKb;
        private String targetDir;
        private CompressionPredicate predicate;
        private OnCompressListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder load(File file) {
            this.file = file;
            return this;
        }

        /** Files of at most this many KB are not compressed. */
        public Builder ignoreBy(int size) {
            this.ignoreByKb = size;
            return this;
        }

        public Builder setTargetDir(String targetDir) {
            this.targetDir = targetDir;
            return this;
        }

        public Builder filter(CompressionPredicate predicate) {
            this.predicate = predicate;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Calls onStart, the compression and then onSuccess or onError on the caller's thread
         * before returning. Luban instead compresses on a background executor and delivers the
         * listener calls through a main-thread handler.
         */
        public void launch() {
            listener.onStart();
            File result;
            try {
                result = compress();
            } catch (Exception e) {
                listener.onError(e);
                return;
            }
            listener.onSuccess(result);
        }

        private File compress() throws IOException {
            String path = file.getAbsolutePath();
            if ((predicate != null && !predicate.apply(path)) || file.length() <= ignoreByKb * 1024L) {
                return file;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                throw new IOException("not an image: " + path);
            }
            int sampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                throw new IOException("cannot decode: " + path);
            }
            File dir = targetDir != null ? new File(targetDir) : context.getCacheDir();
            File out = File.createTempFile("compressed_", ".jpg", dir);
            try (FileOutputStream stream = new FileOutputStream(out)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, stream)) {
                    throw new IOException("cannot write: " + out);
                }
            } finally {
                bitmap.recycle();
            }
            return out;
        }
    }
}
