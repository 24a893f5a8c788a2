/*
 * A TextView that shows the text after the first line break in a second text appearance, taken
 * from the secondaryTextAppearance attribute. Text is shown as given when it has no break, when it
 * is null, or when no appearance is set.
 */
package com.selvitro.vpn.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selvitro.vpn.R;

public final class TwoLineTextView extends TextView {

   /**
    * Zero means no secondary appearance. getResourceId returns it when the attribute is unset.
    */
   private static final int DEFAULT_SECONDARY_LINE_APPEARANCE = 0;

   private int mSecondaryAppearance = DEFAULT_SECONDARY_LINE_APPEARANCE;

    public TwoLineTextView(final Context context) {
        this(context, null);
    }

    public TwoLineTextView(final Context context, final AttributeSet attrs) {
        // Uses twoLineTextViewStyle as the default style attribute. The three-argument constructor
        // then adds Widget_TwoLineTextViewStyle as the default style.
        this(context, attrs, R.attr.twoLineTextViewStyle);
    }

    public TwoLineTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, R.style.Widget_TwoLineTextViewStyle);
    }

    /**
     * TextView's four-argument constructor exists only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TwoLineTextView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TwoLineTextView, defStyleAttr, defStyleRes);
        try {
            mSecondaryAppearance = ta.getResourceId(R.styleable.TwoLineTextView_secondaryTextAppearance, DEFAULT_SECONDARY_LINE_APPEARANCE);
        } catch (IndexOutOfBoundsException ioobe) {
            ioobe.printStackTrace();
        } finally {
            ta.recycle();
        }
        // TextView's constructor sets the text before mSecondaryAppearance is read, while it is
        // still 0. Setting the text again here applies the span to text from XML.
        setText(getText(), BufferType.NORMAL);
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        if (mSecondaryAppearance != DEFAULT_SECONDARY_LINE_APPEARANCE && text != null) {
            final int lineBreak = text.toString().indexOf("\n");
            if (lineBreak == -1) {
                super.setText(text, type);
            }else {
                // Everything after the first line break gets the secondary appearance
                final SpannableStringBuilder sb = new SpannableStringBuilder(text);
                final TextAppearanceSpan span = new TextAppearanceSpan(getContext(), mSecondaryAppearance);
                // Example: "Plan\nPremium" has its break at index 4, so indices 5 to 12,
                // "Premium", get the span. The break itself keeps the first appearance.
                sb.setSpan(span, lineBreak + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                super.setText(sb, BufferType.SPANNABLE);
            }
        } else {
            super.setText(text, type);
        }
    }
}
