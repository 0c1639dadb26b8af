/*
 * Compresses images: a builder collects file sources and options, and launch works through them in
 * order on one background thread. For each source the listener gets onStart and then onSuccess
 * with the output file or onError, all posted to the main looper. Sources that are small enough or
 * rejected by the filter come back as the original file. Every other source is decoded at a
 * power-of-two sample size, turned upright by its EXIF data and written as a JPEG to the target
 * folder.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;

import com.pelvonor.apm.kr.uniplugin_allmodule.utils.FileUtils;
import com.pelvonor.apm.kr.uniplugin_allmodule.utils.HHSoftFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Image compression: each source is sampled down until its longer side is at most MAX_SIDE and
 * turned upright by its EXIF orientation and written as a JPEG at QUALITY. Work runs off the main
 * thread; the listener is called on it.
 */
public class Luban {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 60;

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        /**
         * Kept in load order, which is the order launch processes and reports them.
         */
        private final List<InputStreamProvider> providers = new ArrayList<>();
        /**
         * In KB; left at 0, only files of size 0 skip compression.
         */
        private int ignoreBy;
        private String targetDir;
        private CompressionPredicate predicate;
        private OnRenameListener renameListener;
        private OnCompressListener compressListener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder load(String path) {
            return load(new File(path));
        }

        public Builder load(File file) {
            providers.add(new InputStreamProvider() {
                // One open stream per source: open closes the previous one first, so each of
                // compress's three opens reads from the start, and close releases the last.
                private InputStream stream;

                @Override
                public InputStream open() throws IOException {
                    close();
                    stream = new FileInputStream(file);
                    return stream;
                }

                @Override
                public void close() {
                    try {
                        if (stream != null) stream.close();
                    } catch (IOException ignored) {
                    }
                    stream = null;
                }

                @Override
                public String getPath() {
                    return file.getAbsolutePath();
                }

                @Override
                public int getSize() {
                    return (int) file.length();
                }
            });
            return this;
        }

        /** Sources at or under this size in KB are handed back as they are. */
        public Builder ignoreBy(int size) {
            ignoreBy = size;
            return this;
        }

        public Builder setTargetDir(String targetDir) {
            this.targetDir = targetDir;
            return this;
        }

        /** A source for which the predicate is false is handed back as it is. */
        public Builder filter(CompressionPredicate predicate) {
            this.predicate = predicate;
            return this;
        }

        public Builder setRenameListener(OnRenameListener renameListener) {
            this.renameListener = renameListener;
            return this;
        }

        public Builder setCompressListener(OnCompressListener compressListener) {
            this.compressListener = compressListener;
            return this;
        }

        public void launch() {
            // Posting through this handler puts every listener call on the main thread, in the
            // order posted.
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                for (InputStreamProvider provider : providers) {
                    // A compress listener must be set before launch. Each source posts onStart and
                    // then its outcome, so the calls for one source never interleave with those
                    // for the next.
                    main.post(compressListener::onStart);
                    try {
                        File result = compress(provider);
                        main.post(() -> compressListener.onSuccess(result));
                    } catch (Exception e) {
                        main.post(() -> compressListener.onError(e));
                    } finally {
                        // Closes the source's last stream whether compression worked or not.
                        provider.close();
                    }
                }
            }, "luban").start();
        }

        private File compress(InputStreamProvider provider) throws IOException {
            String path = provider.getPath();
            // && binds tighter than ||, so a source is returned as it is when the filter rejects
            // it or when it is small enough. For example, with ignoreBy 100 any file of 102400
            // bytes or less is skipped; the 1024L keeps the multiplication in long.
            if (predicate != null && !predicate.apply(path) || provider.getSize() <= ignoreBy * 1024L) {
                return new File(path);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This first pass reads only the dimensions; no pixels are decoded.
            BitmapFactory.decodeStream(provider.open(), null, options);
            int sample = 1;
            // For example, 4000×3000 gives 4000 > 1280, then 2000 > 1280, then 1000, so the sample
            // is 4 and the bitmap is about 1000×750.
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            // A fresh open is needed because the bounds pass used up the first stream.
            Bitmap bitmap = BitmapFactory.decodeStream(provider.open(), null, options);
            if (bitmap == null) {
                throw new IOException("not an image: " + path);
            }
            // A third open reads the EXIF data from the start of the file.
            ExifInterface exif = new ExifInterface(provider.open());
            Matrix matrix = new Matrix();
            // The mirror is applied before the rotation, because postScale comes before
            // postRotate.
            if (exif.isFlipped()) matrix.postScale(-1, 1);
            matrix.postRotate(exif.getRotationDegrees());
            // An upright image with no mirroring gives an identity matrix and skips the copy.
            if (!matrix.isIdentity()) {
                Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();
                bitmap = upright;
            }
            // The folder from setTargetDir wins; otherwise the app's default compression folder is
            // used.
            File dir = HHSoftFileUtils.createDirectory(targetDir != null ? targetDir : FileUtils.getLubanCompressDirPath(context));
            // Without a rename listener the name is the current time in milliseconds with .jpg.
            String name = renameListener != null ? renameListener.rename(path) : System.currentTimeMillis() + ".jpg";
            File out = new File(dir, name);
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // Always written as JPEG at QUALITY, whatever the source format was.
                bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, stream);
            }
            bitmap.recycle();
            return out;
        }
    }
}
