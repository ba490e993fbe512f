/*
 * Decodes the image at sourcePath, writes it as JPEG at the given quality to targetPath and
 * returns targetPath. The constructor takes quality first, then the source and target paths.
 */
package plugin;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;

public final class ImageCompressTask implements Function0 {
    public final String sourcePath;
    public final String targetPath;
    public final int quality;

    public ImageCompressTask(int i, String str, String str2) {
        this.sourcePath = str;
        this.targetPath = str2;
        this.quality = i;
    }

    @Override
    public final Object invoke() {
        try {
            int i = this.quality;
            Bitmap bitmap;
            // From API 28 ImageDecoder is used with ImageHeaderListener; older releases use
            // BitmapFactory, whose null result for an unreadable file becomes
            // IllegalStateException.
            if (Build.VERSION.SDK_INT >= 28) {
                bitmap = ImageDecoder.decodeBitmap(
                        ImageDecoder.createSource(new File(this.sourcePath)),
                        new ImageHeaderListener());
            } else {
                bitmap = BitmapFactory.decodeFile(this.sourcePath);
                if (bitmap == null) {
                    throw new IllegalStateException("사진을 읽을 수 없습니다");
                }
            }
            Intrinsics.checkNotNull(bitmap);

            FileOutputStream fileOutputStream = new FileOutputStream(new File(this.targetPath));
            try {
                // Bitmap.compress expects quality in 0..100; on failure the stream is closed via
                // CloseableKt.closeFinally with that failure passed in, and the throwable is rethrown.
                bitmap.compress(Bitmap.CompressFormat.JPEG, i, fileOutputStream);
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(fileOutputStream, th);
                }
            }
            CloseableKt.closeFinally(fileOutputStream, null);
            // Recycled only after the stream is closed, so the bitmap must not be touched after
            // this point.
            bitmap.recycle();
            return this.targetPath;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
