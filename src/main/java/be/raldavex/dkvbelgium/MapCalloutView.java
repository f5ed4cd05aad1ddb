/*
 * Layout-backed callout that shows a map marker's title and snippet or, for a cluster marker, a
 * count line with the subtitle and disclosure button hidden.
 */
package be.raldavex.dkvbelgium;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidmapsextensions.Marker;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EViewGroup(R.layout.map_callout)
public class MapCalloutView extends LinearLayout {
    @ViewById TextView subtitleTextView;
    @ViewById TextView titleTextView;
    @ViewById ImageButton disclosureButton;
    @StringRes String map_clusterpin_title_format;

    public MapCalloutView(Context context) {
        super(context);
    }

    public MapCalloutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapCalloutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MapCalloutView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The view serves both kinds of marker, so each branch sets visibility explicitly. For
     * example, a cluster of 5 markers puts the count 5 into the title format. For a single marker,
     * a null title or snippet leaves the previous text in place instead of clearing it.
     */
    void setMarker(Marker marker) {
        if (marker.isCluster()) {
            titleTextView.setText(String.format(map_clusterpin_title_format, marker.getMarkers().size()));
            subtitleTextView.setVisibility(GONE);
            disclosureButton.setVisibility(GONE);

        } else {
            subtitleTextView.setVisibility(VISIBLE);
            disclosureButton.setVisibility(VISIBLE);
            String title = marker.getTitle();
            if (title != null) {
                titleTextView.setText(title.trim());
            }
            String snippet = marker.getSnippet();
            if (snippet != null) {
                subtitleTextView.setText(snippet.trim());
            }
        }
    }
}
