/*
 * Adapts playlist items to list rows, wrapping each one in a PlaylistPaneItem with an alternating
 * highlight. setItems merges a new list by finding the current first item in it. It inserts only
 * the items ahead of that point and trims the tail, so rows that are kept keep their shading.
 * getView records which pane item each row view shows, so a late image result reaches a row only
 * if it still shows that item.
 */
package com.bralevio.wls_64746703.rc;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bralevio.rc.core.data.PlaylistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistAdapter extends BaseAdapter {

  private PlaylistPane pane;
  private List<PlaylistPaneItem> items = new ArrayList<PlaylistPaneItem>();

  /**
   * Highlight of the item at index 0; items at odd indexes get the opposite.
   */
  private boolean firstHighlight = true;

  private Map<View, PlaylistPaneItem> layoutsMapping = new HashMap<View, PlaylistPaneItem>();

  public PlaylistAdapter(PlaylistPane pane) {
    this.pane = pane;
  }

  public List<PlaylistPaneItem> getItems() {
    return Collections.unmodifiableList(items);
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    return items.get(position).getItem().getDetectionID();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item, null);

    synchronized (layoutsMapping) {
      layoutsMapping.put(view, items.get(position));
    }

    items.get(position).setContentView(view, pane);

    return view;
  }

  public void setItems(List<PlaylistItem> items) {

    if (items == null || items.size() == 0) {
      this.items.clear();
      synchronized (layoutsMapping) {
        layoutsMapping.clear();
      }
      firstHighlight = true;
    } else {
      int count = items.size();
      if (this.items.size() > 0) {
        PlaylistPaneItem firstItem = this.items.get(0);
        int i = 0;
        // Counts how many new items come before the current first item. With current [A,B] and new
        // [X,Y,A,B], i = 2, so X and Y are inserted and, since i is even, the parity holds. With
        // new [X,A,B], i = 1, which flips firstHighlight so that A keeps its old shade at index 1.
        while (i < items.size() && items.get(i).getDetectionID() != firstItem.getItem().getDetectionID()) {
          i++;
        }
        if (i == items.size()) { // this is completely new set of items, so highlight should start with true
          firstHighlight = true;
        } else {
          if (i % 2 == 1) {
            firstHighlight = !firstHighlight;
          }
        }
        count = i;
      }

      for (int i = 0; i < count; i++) {
        this.items.add(i, new PlaylistPaneItem(pane, items.get(i), firstHighlight ^ (i % 2 == 1)));
      }

      synchronized (layoutsMapping) {
        while (items.size() < this.items.size()) {
          PlaylistPaneItem ppi = this.items.remove(items.size());
          if (layoutsMapping.containsValue(ppi)) {
            layoutsMapping.remove(ppi.getLayout());
          }
        }
      }

    }

    notifyDataSetChanged();
  }

  public void setPaneItemImageIfVisible(PlaylistPaneItem item, Bitmap bitmap) {

    synchronized (layoutsMapping) {
      // getLayout is the last view bound to the item. If that view has since been recycled for
      // another item, the image is dropped.
      if (layoutsMapping.get(item.getLayout()) == item) {
        item.setImage(bitmap);
      }
    }
  }
}
