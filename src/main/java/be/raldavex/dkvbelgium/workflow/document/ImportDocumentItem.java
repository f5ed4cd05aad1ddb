/*
 * Declares a list row for the import screen: a FrameLayout whose content comes from the
 * import_document_item layout, with a title and a subtitle text view bound by AndroidAnnotations.
 */
package be.raldavex.dkvbelgium.workflow.document;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import be.raldavex.dkvbelgium.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.import_document_item)
public class ImportDocumentItem extends FrameLayout {


    /**
     * Filled in by ImportDocumentItem_ once the layout is inflated; null before that.
     */
    @ViewById
    TextView titleTextView;
    @ViewById
    TextView subtitleTextView;

    /**
     * The constructors only forward to FrameLayout; inflation happens in the subclass.
     */
    public ImportDocumentItem(@NonNull Context context) {
        super(context);
    }

    public ImportDocumentItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ImportDocumentItem(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImportDocumentItem(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
