/*
 * Wraps a single MediCardView in a frame using the medicard_list_item_view layout; the child is
 * bound by AndroidAnnotations through the MediCardListItemView_ subclass.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.medicard_list_item_view)
public class MediCardListItemView extends FrameLayout {

    /**
     * Public so list code can fill in the card directly; null until the subclass inflates the
     * layout.
     */
    @ViewById
    public MediCardView mediCardView;

    /**
     * Pass-through constructors; inflation happens in MediCardListItemView_.
     */
    public MediCardListItemView(@NonNull Context context) {
        super(context);
    }

    public MediCardListItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MediCardListItemView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MediCardListItemView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

}
