/*
 * Checks that each of the two TwoLineTextView classes gives the text after its first line break
 * one TextAppearanceSpan, sized by TextAppearance.Small by default or by the
 * secondaryTextAppearance attribute, and that TestActivity opens with its layout.
 */
package com.selvitro.vpn.gui;

import static org.junit.Assert.*;

import android.content.Context;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selvitro.vpn.R;

import java.util.function.BiFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Text size of a span built from the style, the reference that the views' spans are compared
     * with.
     */
    private float size(int appearance) {
        return new TextAppearanceSpan(context, appearance).getTextSize();
    }

    private static TextAppearanceSpan secondary(TextView view, int start) {
        Spanned text = (Spanned) view.getText();
        TextAppearanceSpan[] spans = text.getSpans(0, text.length(), TextAppearanceSpan.class);
        assertEquals(1, spans.length);
        assertEquals(start, text.getSpanStart(spans[0]));
        assertEquals(text.length(), text.getSpanEnd(spans[0]));
        return spans[0];
    }

    private void checkTwoLines(BiFunction<Context, AttributeSet, TextView> make) {
        TextView view = make.apply(context, null);
        view.setText("Plan\nBasic\nmore");
        // "Plan\nBasic\nmore": the first break is at index 4, so the single span starts at 5 and
        // covers both later lines.
        assertEquals(size(android.R.style.TextAppearance_Small), secondary(view, 5).getTextSize(), 0f);
        view.setText("Plan");
        CharSequence plain = view.getText();
        // One line gets no span; the text need not be Spanned at all, hence the instanceof check.
        assertFalse(plain instanceof Spanned && ((Spanned) plain).getSpans(0, 4, TextAppearanceSpan.class).length > 0);

        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "Title\nSub")
                .addAttribute(R.attr.secondaryTextAppearance, "@android:style/TextAppearance.Large").build();
        view = make.apply(context, attrs);
        assertEquals("Title\nSub", view.getText().toString());
        // "Title\nSub" from the attribute set: the break at 5 puts the span start at 6, sized by
        // TextAppearance.Large.
        assertEquals(size(android.R.style.TextAppearance_Large), secondary(view, 6).getTextSize(), 0f);
        view.setText(null);
        assertEquals("", view.getText().toString());
    }

    @Test
    public void textAfterTheFirstLineBreakTakesTheSecondaryAppearance() {
        checkTwoLines(TwoLineTextView::new);
        checkTwoLines(com.galnevik.securevpn.gui.TwoLineTextView::new);
    }

    @Test
    public void testActivityOpensWithItsLayout() {
        TestActivity activity = Robolectric.setupActivity(TestActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertEquals(FrameLayout.class, content.getChildAt(0).getClass());
    }
}
