/*
 * Renders the trailing add-document tile of the horizontal page list: a model with view type 1, a
 * holder that keeps the typed view, and a renderer that builds and binds it. The renderer holds
 * the ScannedDocumentActivity it was built with. When binding, it reads that activity's mediCard
 * for the label and sends taps back to the activity's onAddDocumentClick.
 */
package be.raldavex.dkvbelgium.workflow.document;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.raldavex.dkvbelgium.DKVTracking;
import be.raldavex.dkvbelgium.R;

import com.github.vivchar.rendererrecyclerviewadapter.ItemModel;
import com.github.vivchar.rendererrecyclerviewadapter.ViewRenderer;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.scanned_document_actions)
public class ScannedDocumentActions extends FrameLayout {

	@ViewById
	View addDocumentView;

	@ViewById
	TextView addDocumentTextView;

	@Bean
	DKVTracking tracking;

	public ScannedDocumentActions(Context context) {
		super(context);
	}

	public ScannedDocumentActions(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScannedDocumentActions(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ScannedDocumentActions(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public static class Model implements ItemModel {

		/**
		 * View type the adapter uses to pick this renderer. It must differ from
		 * ScannedDocumentItem.Model's type 0, since both renderers are registered on the same
		 * adapter.
		 */
		private static final int TYPE = 1;

		@Override
		public int getType() {
			return TYPE;
		}

	}

	public static class Holder extends RecyclerView.ViewHolder {

		private ScannedDocumentActions view;

		public Holder(ScannedDocumentActions view) {
			super(view);
			this.view = view;
		}

		public ScannedDocumentActions getView() {
			return view;
		}

	}

	public static class Renderer extends ViewRenderer<Model, Holder> {

		private final ScannedDocumentActivity activity;

		public Renderer(@NonNull ScannedDocumentActivity activity) {
			super(Model.TYPE, activity);
			this.activity = activity;
		}

		@Override
		public void bindView(@NonNull Model model, @NonNull final Holder holder) {
			ScannedDocumentActions view = holder.getView();
			// Setting the listener on each bind replaces any earlier one rather than adding a
			// second listener.
			view.addDocumentView.setOnClickListener(v -> activity.onAddDocumentClick());
			// The card's first name, read from the activity's mediCard, fills the format argument
			// of the label string.
			view.addDocumentTextView.setText(getContext().getString(R.string.add_new_document_button_label, activity.mediCard.getNullSafeFirstName()));
		}

		@NonNull
		@Override
		public Holder createViewHolder(@Nullable ViewGroup parent) {
			ScannedDocumentActions view = ScannedDocumentActions_.build(getContext());
			// Width wraps the tile's content while height fills the list, so the tile takes only
			// its own width beside full-width pages. The parent argument is not used.
			RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			view.setLayoutParams(layoutParams);
			return new Holder(view);
		}

	}

}
