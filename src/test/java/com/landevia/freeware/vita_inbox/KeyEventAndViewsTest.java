/*
 * Robolectric tests of the JSON reply that passes a key event's handled flag to a callback, and of
 * CompatUtil's setters, each checked through the matching TextView or View getter.
 */
package com.landevia.freeware.vita_inbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.inbox.CompatUtil;
import app.inbox.InboxMethodHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The key-event reply and CompatUtil's view wrappers. */
@RunWith(RobolectricTestRunner.class)
public class KeyEventAndViewsTest {
    @Test
    public void keyEventReplyReachesTheResponder() throws Exception {
        List<Boolean> handled = new ArrayList<>();
        // The inner handler takes the list's add method, cast to e0.v_2, and the outer handler
        // wraps the inner one. Each call to a is expected to append exactly one boolean.
        InboxMethodHandler reply = new InboxMethodHandler(new InboxMethodHandler((e0.v_2) handled::add));
        reply.a(new JSONObject("{\"handled\":true}"));
        reply.a(new JSONObject("{\"handled\":false}"));
        // A null reply and a reply without a handled key both report false rather than skipping
        // the callback, which is why four entries are expected.
        reply.a(null);
        reply.a(new JSONObject("{}"));
        assertEquals(List.of(true, false, false, false), handled);
    }

    @Test
    public void wrappersSetTheRealViews() {
        Context ctx = RuntimeEnvironment.getApplication();
        TextView text = new TextView(ctx);
        // setTooltip takes the text first and the view second, the reverse of the other setters.
        CompatUtil.setTooltip("도움말", text);
        assertEquals("도움말", text.getTooltipText());
        CompatUtil.setFontVariation(text, "'wght' 700");
        assertEquals("'wght' 700", text.getFontVariationSettings());
        // A minimum of 10, a maximum of 40 and a step of 2 are expected back unchanged from the
        // autosize getters.
        CompatUtil.setAutoSizeUniform(text, 10, 40, 2);
        assertEquals(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM, text.getAutoSizeTextType());
        assertEquals(10, text.getAutoSizeMinTextSize());
        assertEquals(40, text.getAutoSizeMaxTextSize());
        assertEquals(2, text.getAutoSizeStepGranularity());
        CompatUtil.setAutoSizePresets(text, new int[]{12, 20});
        assertArrayEquals(new int[]{12, 20}, text.getAutoSizeTextAvailableSizes());

        // Autofill importance is checked on an e0.o_2 built from the application context.
        e0.o_2 view = new e0.o_2(ctx);
        CompatUtil.setAutofillImportant(view);
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, view.getImportantForAutofill());
    }
}
