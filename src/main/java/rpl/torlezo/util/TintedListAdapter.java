/*
 * ArrayList-backed adapter that colors each row's text from a color string. The four-argument
 * constructor looks for android.R.id.text1, while the five-argument one uses the given TextView id
 * inside a custom layout resource.
 */
package rpl.torlezo.util;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class TintedListAdapter<T> extends ArrayAdapter<T> {
  private String colorHex;
  /**
   * Default kept by the four-argument constructor.
   */
  private int textViewId = android.R.id.text1;

  public TintedListAdapter(Context context, int resource, int textViewResourceId, ArrayList<T> objects, String colorHex) {
    // textViewResourceId is the TextView id within the layout resource.
    super(context, resource, textViewResourceId, objects);
    this.colorHex = colorHex;
    this.textViewId = textViewResourceId;
  }

  public TintedListAdapter(Context context, int textViewResourceId, ArrayList<T> objects, String colorHex) {
    super(context, textViewResourceId, objects);
    this.colorHex = colorHex;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    // super.getView is used for the drop-down too, so drop-down rows come from the same resource
    // as normal rows.
    View view = super.getView(position, convertView, parent);

    // Looks up the configured text view id, android.R.id.text1 unless a textViewResourceId was given.
    TextView textView = (TextView)view.findViewById(textViewId);

    textView.setTextColor(Color.parseColor(colorHex));

    return view;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = super.getView(position, convertView, parent);

    TextView textView = (TextView)view.findViewById(textViewId);

    // parseColor runs for every row, so an invalid colorHex throws here rather than in the
    // constructor.
    textView.setTextColor(Color.parseColor(colorHex));

    return view;
  }
}
