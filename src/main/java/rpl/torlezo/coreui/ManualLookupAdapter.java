/*
 * Renders each ManualLookupResult as a list row with its name, sentinel number and thumbnail, on
 * top of the tinted list adapter base. The row's swipe-limit label is hidden unless the result
 * cannot swipe while canSwipeFilter is on.
 */
package rpl.torlezo.coreui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import rpl.torlezo.model.ManualLookupResult;
import rpl.torlezo.util.TintedListAdapter;

public class ManualLookupAdapter extends TintedListAdapter<ManualLookupResult>
{
    private Context context = null;
    private LayoutInflater inflater = null;
    private Boolean canSwipeFilter;
    private ArrayList<ManualLookupResult> results;

    public ManualLookupAdapter(Context context, int textViewResourceId, ArrayList<ManualLookupResult> results, Boolean canSwipeFilter, String colour)
    {
        super(context, textViewResourceId, results, colour);

        this.context = context;
        this.canSwipeFilter = canSwipeFilter;
        this.results = results;
        inflater =  LayoutInflater.from(context);
    }

    static class ViewHolder
    {
        TextView sentinelNoView;
        TextView nameView;
        TextView swipeLimitView;
        ImageView thumbnailView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated on every call and convertView is ignored, so rows are never
        // recycled and a fresh ViewHolder is built each time.
        convertView = inflater.inflate(R.layout.list_item_manual_lookup_result, null);

        ViewHolder holder = new ViewHolder();
        holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
        holder.sentinelNoView = (TextView) convertView.findViewById(R.id.tvSentinelNo);
        holder.thumbnailView = (ImageView)convertView.findViewById(R.id.imgThumbnail);
        holder.swipeLimitView = (TextView)convertView.findViewById(R.id.tvManualSwipeLimit);
        convertView.setTag(holder);

        ManualLookupResult result = results.get(position);

        if (result != null)
        {
            holder.nameView.setText(result.Name);
            holder.sentinelNoView.setText(result.SentinelNumber);
            holder.thumbnailView.setImageBitmap(result.Thumbnail);

            // This reduces to getCanSwipe() || !canSwipeFilter. For example, getCanSwipe() false
            // with canSwipeFilter true leaves the label at its layout visibility, and every other
            // pair hides it.
            if (result.getCanSwipe() || (!result.getCanSwipe() && !canSwipeFilter))
            {
                holder.swipeLimitView.setVisibility(View.GONE);
            }

            // Replaces the ViewHolder tag set above, so getTag() on a row returns the result
            // itself, and returns the holder only when the list entry is null.
            convertView.setTag(result);
        }

        return convertView;
    }
}
