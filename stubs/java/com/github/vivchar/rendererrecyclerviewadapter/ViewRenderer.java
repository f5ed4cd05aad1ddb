// Stand-in for the RendererRecyclerViewAdapter library (support-library version), which no registry serves: only the members this app calls.
package com.github.vivchar.rendererrecyclerviewadapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Creates and binds the rows of one item type.
 */
public abstract class ViewRenderer<M extends ItemModel, VH extends RecyclerView.ViewHolder> {

    private final int type;
    private final Context context;

    public ViewRenderer(int type, Context context) {
        this.type = type;
        this.context = context;
    }

    public abstract void bindView(M model, VH holder);

    public abstract VH createViewHolder(ViewGroup parent);

    public int getType() {
        return type;
    }

    public Context getContext() {
        return context;
    }
}
