/*
 * Row view for one on-call entry, pairing an icon with a text. Both views are bound after the
 * on_call_service_leaf_list_item layout is inflated into this FrameLayout, and the adapter then
 * sets the icon, text and click handling.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.on_call_service_leaf_list_item)
public class OnCallServicesLeafListItemView extends FrameLayout {

    @ViewById
    TextView textView;

    @ViewById
    ImageView imageView;

    public OnCallServicesLeafListItemView(Context context) {
        super(context);
    }

    public OnCallServicesLeafListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnCallServicesLeafListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
