/*
 * Array adapter that colors the text of every row, in both the closed view and the drop-down list,
 * by parsing a color string on each call.
 */
package rpl.torlezo.util;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class TintedArrayAdapter<T> extends ArrayAdapter<T> {
  private String colorHex;

  public TintedArrayAdapter(Context context, int textViewResourceId, T[] objects, String colorHex) {
    super(context, textViewResourceId, objects);
    this.colorHex = colorHex;
  }


  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    // The drop-down reuses getView's layout instead of a drop-down resource, so both lists look
    // the same.
    View view = super.getView(position, convertView, parent);

    // The row layout must contain a TextView with id text1, or textView is null.
    TextView textView = (TextView)view.findViewById(android.R.id.text1);

    // parseColor accepts forms such as #RRGGBB and throws IllegalArgumentException for an unknown
    // string.
    textView.setTextColor(Color.parseColor(colorHex));

    return view;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = super.getView(position, convertView, parent);

    TextView textView = (TextView)view.findViewById(android.R.id.text1);

    textView.setTextColor(Color.parseColor(colorHex));

    return view;
  }
}
