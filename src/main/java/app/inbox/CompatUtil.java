/*
 * Static helpers that pass their arguments to Android platform calls: creating the "digest"
 * notification channel and a builder bound to it, and setting tooltip, autofill, font-variation
 * and auto-size options on views.
 */
package app.inbox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import e0.o_2;

/**
 * Static wrappers around platform calls for the digest notification and for
 * views.
 */
public abstract class CompatUtil {
    public static Notification.Builder createDigestBuilder(Context context) {
        // The channel id must match the one created in createDigestChannel.
        return new Notification.Builder(context, "digest");
    }

    public static NotificationChannel createDigestChannel() {
        return new NotificationChannel("digest", "놓친 연락 요약", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void noop() {
    }

    public static void setTooltip(CharSequence text, View view) {
        view.setTooltipText(text);
    }

    public static void setAutofillImportant(o_2 view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static void setFontVariation(TextView view, String variation) {
        view.setFontVariationSettings(variation);
    }

    public static void setAutoSizeUniform(TextView view, int min, int max, int granularity) {
        // Sizes are read in pixels (COMPLEX_UNIT_PX), not sp, so callers pass already-converted
        // values.
        view.setAutoSizeTextTypeUniformWithConfiguration(min, max, granularity, TypedValue.COMPLEX_UNIT_PX);
    }

    public static void setAutoSizePresets(TextView view, int[] sizes) {
        // Each preset in sizes is read in pixels as well.
        view.setAutoSizeTextTypeUniformWithPresetSizes(sizes, TypedValue.COMPLEX_UNIT_PX);
    }
}
