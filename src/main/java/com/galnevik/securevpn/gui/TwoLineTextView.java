/*
 * A text view that keeps the first line in its normal style and draws everything after the first
 * line break with a secondary text appearance. That appearance comes from the
 * secondaryTextAppearance attribute, which init reads from the theme and style chain. The
 * overridden setText applies it as a span each time text is set.
 */
package com.galnevik.securevpn.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selvitro.vpn.R;

public final class TwoLineTextView extends FixedTextView {

	/**
	 * Used as the default when the attribute is missing, and setText treats it as "no secondary
	 * style", so text passes through unchanged.
	 */
	private static final int DEFAULT_SECONDARY_LINE_APPEARANCE = 0;

    private int mSecondaryAppearance = DEFAULT_SECONDARY_LINE_APPEARANCE;

    /**
     * The shorter constructors chain down to the three-argument one with the twoLineTextViewStyle
     * theme attribute, which in turn uses Nup_Widget_TwoLineTextViewStyle as the fallback style
     * resource.
     */
    public TwoLineTextView(Context context) {
        this(context, null);
    }

    public TwoLineTextView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.twoLineTextViewStyle);
    }

    public TwoLineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, R.style.Nup_Widget_TwoLineTextViewStyle);
    }

    public TwoLineTextView(Context context, AttributeSet attrs, int defStyle,
                           int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        init(context, attrs, defStyle, defStyleRes);

    }

    private final void init(Context context, AttributeSet attrs, int defStyle,
                            int defStyleRes) {

        // Read the appearance used for the text after the first line break
        TypedArray attributesArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.TwoLineTextView, defStyle, defStyleRes);

        try {
            mSecondaryAppearance = attributesArray.getResourceId(
                    R.styleable.TwoLineTextView_secondaryTextAppearance,
                    DEFAULT_SECONDARY_LINE_APPEARANCE);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } finally {
            // Recycled in finally, so the TypedArray is returned even when reading the attribute
            // throws.
            attributesArray.recycle();
        }

        // The superclass constructor can set text before this field is assigned, so the current
        // text is set again here to apply the span once the appearance is known.
        setText(getText(), BufferType.NORMAL);
    }

    /**
     * Sets the text, styling everything after the first line break with the
     * secondary appearance, if one is set.
     *
     * @param text
     * @param type
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        final int appearance = mSecondaryAppearance;
        if (appearance != DEFAULT_SECONDARY_LINE_APPEARANCE && text != null) {
            // this is no problem to use default "\n" delimeter in this case ;)
            final CharSequence delimeter = "\n";
            // Only the first line break splits the text. For "Title\nSub", startSubtitle is 5, so
            // the span covers 6 to 9 ("Sub") and "Title" keeps the base style.
            int startSubtitle = text.toString().indexOf(delimeter.toString());
            if (startSubtitle == -1)
                super.setText(text, type);
            else {
                SpannableStringBuilder strb = new SpannableStringBuilder(text);
                Context context = getContext();

                final TextAppearanceSpan span = new TextAppearanceSpan(context, appearance);
                strb.setSpan(span, startSubtitle + delimeter.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The text goes in as SPANNABLE whatever type was requested, so the span survives.
                super.setText(strb, BufferType.SPANNABLE);
            }
        } else {
            super.setText(text, type);
        }
    }
}
