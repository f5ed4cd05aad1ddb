/*
 * Row view for a single entry in the emergencies list, showing styled title text and a bitmap
 * image; its underscore subclass inflates the layout and fills textView and imageView.
 */
package be.raldavex.dkvbelgium;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.emergency_leaf_list_item)
public class EmergencyLeafListItemView extends FrameLayout {

    /**
     * Callback with no arguments for a click on a leaf row.
     */
    interface OnClickListener {

        void onClick();
    }

    @ViewById TextView textView;

    @ViewById ImageView imageView;

    public EmergencyLeafListItemView(Context context) {
        super(context);
    }

    public EmergencyLeafListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmergencyLeafListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EmergencyLeafListItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Takes styled text so that spans in the title are kept; like setImage, it needs the views
     * bound first, or the field is null.
     */
    void setTitle(Spanned title) {
        textView.setText(title);
    }

    void setImage(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }
}
