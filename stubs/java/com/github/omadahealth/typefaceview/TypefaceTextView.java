/*
 * Stand-in for the typefaceview library's TypefaceTextView, which no registry serves: lollipin's
 * PIN layouts name it. A plain TextView in the default typeface.
 */
package com.github.omadahealth.typefaceview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TypefaceTextView extends TextView {

    public TypefaceTextView(Context context) {
        super(context);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
