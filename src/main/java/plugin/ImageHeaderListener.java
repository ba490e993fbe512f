/*
 * Header callback for ImageDecoder.decodeBitmap in ImageCompressTask; it ignores the image info
 * and source and hands the decoder to ImageDecoding.useSoftwareAllocator before pixels are
 * decoded.
 */
package plugin;

import kotlin.jvm.internal.Intrinsics;

import app.alerts.ImageDecoding;

import android.graphics.ImageDecoder;

public final class ImageHeaderListener implements ImageDecoder.OnHeaderDecodedListener {
    @Override
    public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        Intrinsics.checkNotNullParameter(imageDecoder, "d");
        Intrinsics.checkNotNullParameter(imageInfo, "<unused var>");
        Intrinsics.checkNotNullParameter(source, "<unused var>");

        ImageDecoding.useSoftwareAllocator(imageDecoder);
    }
}
