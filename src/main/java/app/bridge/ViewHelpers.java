/*
 * Static wrappers, each forwarding to a single View, TextView or VibrationEffect call, fixing a
 * unit, repeat or flag argument where the platform call takes one.
 */
package app.bridge;

import android.os.VibrationEffect;
import android.view.View;
import android.widget.TextView;

/** Thin static helpers over newer View, TextView and vibration APIs. */
public abstract class ViewHelpers {
    /** Waveform that repeats from its first timing. */
    public static VibrationEffect waveformEffect(long[] timings) {
        // Repeat index 0 makes the waveform loop until cancelled.
        return VibrationEffect.createWaveform(timings, 0);
    }

    public static void showTooltip(CharSequence text, View view) {
        view.setTooltipText(text);
    }

    public static void setUniformAutoSize(TextView textView, int minTextSizePx,
                                          int maxTextSizePx, int granularityPx) {
        // The trailing 0 is TypedValue.COMPLEX_UNIT_PX, so the minimum, maximum and step are read
        // as pixels.
        textView.setAutoSizeTextTypeUniformWithConfiguration(minTextSizePx, maxTextSizePx,
            granularityPx, 0);
    }

    public static void setAutoSizePresets(TextView textView, int[] presetSizes) {
        // The same trailing 0 unit makes each preset a pixel size.
        textView.setAutoSizeTextTypeUniformWithPresetSizes(presetSizes, 0);
    }

    public static void setFontVariation(TextView textView, String fontVariationSettings) {
        textView.setFontVariationSettings(fontVariationSettings);
    }

    public static void markImportantForAutofill(View target) {
        // 1 is View.IMPORTANT_FOR_AUTOFILL_YES.
        target.setImportantForAutofill(1);
    }
}
