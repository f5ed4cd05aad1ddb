/*
 * FrameLayout that shows the edit_text_and_message layout and exposes its EditText as a public
 * field. The four constructors only forward to FrameLayout. Inflating the layout and assigning
 * editText happen in its subclass once onFinishInflate runs.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.edit_text_and_message)
public class EditTextAndMessageView
        extends FrameLayout
{

    /**
     * Null until the layout has been inflated and bound.
     */
    @ViewById
    public EditText editText;

    public EditTextAndMessageView(@NonNull Context context) {
        super(context);
    }

    public EditTextAndMessageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextAndMessageView(@NonNull Context context, @Nullable AttributeSet attrs,
            @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument FrameLayout constructor exists only from API level 21.
     */
    public EditTextAndMessageView(@NonNull Context context, @Nullable AttributeSet attrs,
            @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
