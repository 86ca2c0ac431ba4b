/*
 * Reads the layout's text size and color once, then hands itself to TextSwitcher as the factory
 * for the two TextViews it flips between. Each change of text plays a 300 ms vertical slide. The
 * old view leaves by its own height upward while the new one enters from its own height below.
 */
package ctrip.android.tour.business.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * A single-line vertical ticker: setText scrolls the shown title up and out while the new one
 * comes in from below. android:textSize and android:textColor of the layout style the titles.
 */
public class AutoVerticalScrollTextView extends TextSwitcher implements ViewSwitcher.ViewFactory {

    private float textSize;
    private int textColor;

    public AutoVerticalScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 0 of the returned array is textSize and index 1 is textColor, matching the order
        // of the attribute array. A size of 0 marks it as unset, and the color falls back to
        // 0xFF333333.
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize, android.R.attr.textColor});
        textSize = ta.getDimension(0, 0);
        textColor = ta.getColor(1, 0xFF333333);
        ta.recycle();
        // setFactory builds both child views at once through makeView, so textSize and textColor
        // must already be read at this point.
        setFactory(this);
        setInAnimation(slide(1f, 0f));
        setOutAnimation(slide(0f, -1f));
    }

    /**
     * The offsets are fractions of the view's own height: 1 starts one full height below and -1
     * ends one full height above. X stays at 0.
     */
    private Animation slide(float fromY, float toY) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(300);
        return animation;
    }

    @Override
    public View makeView() {
        TextView textView = new TextView(getContext());
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(textColor);
        // With no textSize in the layout the value is 0 and the TextView keeps its default size.
        // getDimension already returns pixels, so the size is applied as PX to avoid scaling it a
        // second time.
        if (textSize > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        return textView;
    }
}
