/*
 * Row view for a section title in the on-call services list. Its single TextView is bound once the
 * on_call_service_group_list_item layout has been inflated into this FrameLayout.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.on_call_service_group_list_item)
public class OnCallServicesGroupListItemView extends FrameLayout {

    @ViewById
    TextView textView;

    public OnCallServicesGroupListItemView(Context context) {
        super(context);
    }

    public OnCallServicesGroupListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnCallServicesGroupListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
