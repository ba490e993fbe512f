/*
 * Header callback for ImageDecoder.decodeBitmap in ImageCompressTask; it ignores the image info
 * and source and hands the decoder to ImageDecoding.useSoftwareAllocator before pixels are
 * decoded.
 */
package plugin;

import app.alerts.ImageDecoding;

import android.graphics.ImageDecoder;

public final class ImageHeaderListener implements ImageDecoder.OnHeaderDecodedListener {
    @Override
    public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        G0.i_2.e(imageDecoder, "d");
        G0.i_2.e(imageInfo, "<unused var>");
        G0.i_2.e(source, "<unused var>");

        ImageDecoding.useSoftwareAllocator(imageDecoder);
    }
}
