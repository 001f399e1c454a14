// Stand-in for the Google Play services Drive API, keeping files in a local folder: a list
// adapter over the entries of query results.
package com.google.android.gms.drive.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DataBufferAdapter<T> extends BaseAdapter {
  private final Context context;
  private final int resource;
  private final List<T> items = new ArrayList<>();

  public DataBufferAdapter(Context context, int resource) {
    this.context = context;
    this.resource = resource;
  }

  public Context getContext() {
    return context;
  }

  /** Adds the buffer's entries after the current ones. */
  public void append(Iterable<? extends T> buffer) {
    for (T item : buffer) {
      items.add(item);
    }
    notifyDataSetChanged();
  }

  public void clear() {
    items.clear();
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public T getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /** Inflates the layout and shows the entry's text, when the layout is a TextView. */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView != null
        ? convertView
        : LayoutInflater.from(context).inflate(resource, parent, false);
    if (view instanceof TextView) {
      ((TextView) view).setText(String.valueOf(getItem(position)));
    }
    return view;
  }
}
