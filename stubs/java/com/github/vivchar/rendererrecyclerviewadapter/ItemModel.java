// Stand-in for the RendererRecyclerViewAdapter library (support-library version), which no registry serves: only the members this app calls.
package com.github.vivchar.rendererrecyclerviewadapter;

/**
 * One row of a RendererRecyclerViewAdapter; its type picks the ViewRenderer that shows it.
 */
public interface ItemModel {

    int getType();
}
