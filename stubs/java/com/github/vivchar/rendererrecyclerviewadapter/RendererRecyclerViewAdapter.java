// Stand-in for the RendererRecyclerViewAdapter library (support-library version), which no registry serves: only the members this app calls.
package com.github.vivchar.rendererrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over ItemModels: each row is created and bound by the renderer
 * registered for its model's type.
 */
public class RendererRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final SparseArray<ViewRenderer<ItemModel, RecyclerView.ViewHolder>> renderers = new SparseArray<>();
    private final List<ItemModel> items = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public void registerRenderer(ViewRenderer<? extends ItemModel, ? extends RecyclerView.ViewHolder> renderer) {
        renderers.put(renderer.getType(), (ViewRenderer<ItemModel, RecyclerView.ViewHolder>) renderer);
    }

    /**
     * Replaces the rows; call notifyDataSetChanged afterwards to show them.
     */
    public void setItems(List<? extends ItemModel> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return renderer(viewType).createViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemModel item = items.get(position);
        renderer(item.getType()).bindView(item, holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private ViewRenderer<ItemModel, RecyclerView.ViewHolder> renderer(int type) {
        ViewRenderer<ItemModel, RecyclerView.ViewHolder> renderer = renderers.get(type);
        if (renderer == null) {
            throw new IllegalStateException("No renderer registered for item type " + type);
        }
        return renderer;
    }
}
