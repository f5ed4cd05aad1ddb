/*
 * Defines a frame view for the map_list_item layout; its image and main child views are bound by
 * AndroidAnnotations through the MapListItemView_ subclass.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.map_list_item)
public class MapListItemView extends FrameLayout {

    /**
     * Package-visible so MapListItem can set the logo image directly; null until the subclass has
     * inflated the layout.
     */
    @ViewById
    ImageView imageView;

    @ViewById
    View mainView;

    /**
     * These constructors only pass their arguments through; inflation and binding happen in
     * MapListItemView_.
     */
    public MapListItemView(@NonNull Context context) {
        super(context);
    }

    public MapListItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MapListItemView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MapListItemView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
