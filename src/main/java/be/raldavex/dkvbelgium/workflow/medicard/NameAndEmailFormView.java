/*
 * Declares a FrameLayout meant to show the name_and_email_fields layout and to expose its name and
 * email EditText fields; the NameAndEmailFormView_ subclass inflates that layout and fills both
 * fields, so instances should be that subclass.
 */
package be.raldavex.dkvbelgium.workflow.medicard;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

import be.raldavex.dkvbelgium.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.name_and_email_fields)
public class NameAndEmailFormView extends FrameLayout {

    /**
     * Package-private so the subclass can assign it from onViewChanged; it stays null until the
     * layout has been inflated.
     */
    @ViewById
    EditText nameEditText;

    @ViewById
    EditText emailEditText;

    public NameAndEmailFormView(@NonNull Context context) {
        super(context);
    }

    public NameAndEmailFormView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NameAndEmailFormView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NameAndEmailFormView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
