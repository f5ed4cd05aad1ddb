/*
 * Renders one scanned page of the horizontal list. A model holds the page's index, the total count
 * and an image URI; a holder keeps the typed view; a renderer builds page views that fill the list
 * and binds the image and a page counter. Its view type 0 sits beside ScannedDocumentActions' type
 * 1 on the same adapter.
 */
package be.raldavex.dkvbelgium.workflow.document;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.raldavex.dkvbelgium.R;

import com.github.vivchar.rendererrecyclerviewadapter.ItemModel;
import com.github.vivchar.rendererrecyclerviewadapter.ViewRenderer;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.scanned_document_item)
public class ScannedDocumentItem extends FrameLayout {

	@ViewById
	ImageView imageView;

	@ViewById
	TextView textView;


	public ScannedDocumentItem(Context context) {
		super(context);
	}

	public ScannedDocumentItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScannedDocumentItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ScannedDocumentItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public static class Model implements ItemModel {

		/**
		 * Must stay distinct from ScannedDocumentActions.Model's type 1, or the adapter would send
		 * both models to one renderer.
		 */
		private static final int TYPE = 0;

		/**
		 * index is the zero-based position of the page; count is the total number of pages in the
		 * document.
		 */
		private final int index;
		private final int count;
		private final String pageImageUri;

		public Model(int index, int count, String pageImageUri) {
			this.index = index;
			this.count = count;
			this.pageImageUri  = pageImageUri;
		}

		public int getIndex() {
			return index;
		}

		public int getCount() {
			return count;
		}

		public String getPageImageUri() {
			return pageImageUri;
		}

		@Override
		public int getType() {
			return TYPE;
		}

	}

	public static class Holder extends RecyclerView.ViewHolder {

		private ScannedDocumentItem view;

		public Holder(ScannedDocumentItem view) {
			super(view);
			this.view = view;
		}

		public ScannedDocumentItem getView() {
			return view;
		}

	}

	public static class Renderer extends ViewRenderer<Model, Holder> {

		public Renderer(@NonNull Context context) {
			super(Model.TYPE, context);
		}

		@Override
		public void bindView(@NonNull Model model, @NonNull final ScannedDocumentItem.Holder holder) {
			ScannedDocumentItem view = holder.getView();
			// Shows a one-based counter: index 0 of count 3 renders "1 / 3". Locale.US keeps the
			// digits ASCII whatever the device locale.
			view.textView.setText(String.format(Locale.US, "%d / %d", model.getIndex() + 1, model.getCount()));
			// A recycled view may still have a load running for the page it showed before.
			// Cancelling it first keeps that image from landing over the new page.
			ImageLoader.getInstance().cancelDisplayTask(view.imageView);
			ImageLoader.getInstance().displayImage(model.getPageImageUri(), view.imageView);
		}

		@NonNull
		@Override
		public ScannedDocumentItem.Holder createViewHolder(@Nullable ViewGroup parent) {
			ScannedDocumentItem view = ScannedDocumentItem_.build(getContext());
			// Both dimensions match the parent, so each page fills the list's width and one page
			// shows at a time in the horizontal list.
			RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			view.setLayoutParams(layoutParams);
			return new ScannedDocumentItem.Holder(view);
		}

	}

}
