/*
 * Row view for a group in the emergencies list, showing a title and an image; its underscore
 * subclass inflates the layout and fills textView and imageView.
 */
package be.raldavex.dkvbelgium;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.emergency_group_list_item)
public class EmergencyGroupListItemView extends FrameLayout {

    @ViewById TextView textView;

    @ViewById ImageView imageView;

    public EmergencyGroupListItemView(Context context) {
        super(context);
    }

    public EmergencyGroupListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmergencyGroupListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EmergencyGroupListItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Both setters need the views bound, which happens once the layout has been inflated; before
     * that the fields are null.
     */
    void setTitle(String title) {
        textView.setText(title);
    }

    void setImage(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }
}
