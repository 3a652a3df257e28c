/*
 * Builds one list row per swipe event, choosing between two row layouts by the isCurrentTeam flag
 * given at construction. In current-team mode the swipe-method and competence views are never
 * looked up, and every later use of them is guarded by the same flag. getView reads the item at
 * the given position from the list held here and formats its name, card number, picture, time,
 * project, site, zone and sponsor into the row.
 */
package app.torlezo.fragments;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import rpl.torlezo.model.SwipeEventListItem;
import rpl.torlezo.util.TintedListAdapter;

public class SwipeEventListAdapter extends TintedListAdapter<SwipeEventListItem> {

    private ArrayList<SwipeEventListItem> items;
    private LayoutInflater inflater;
    private Context context = null;
    /**
     * Fixed for the adapter's life; it selects both the row layout and which fields getView fills.
     */
    private Boolean isCurrentTeam = false;

    /**
     * The colour goes only to TintedListAdapter; this class also keeps its own reference to the
     * list, which getView indexes by position.
     */
    public SwipeEventListAdapter(Context context, int textViewResourceId, ArrayList<SwipeEventListItem> items, String colour, Boolean isCurrentTeam) {
        super(context, textViewResourceId, items, colour);
        this.context = context;
        this.isCurrentTeam = isCurrentTeam;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;

        if(isCurrentTeam) {
            rowView = inflater.inflate(R.layout.currentteam_listitem, null);
        }
        else {
            rowView = inflater.inflate(R.layout.swipeevent_listitem, null);

        }
        // Holder pattern
        ViewHolder holder = new ViewHolder();
        holder.nameText = (TextView) rowView.findViewById(R.id.tvName);
        holder.sentinelNoText = (TextView) rowView.findViewById(R.id.tvSentinelNo);
        holder.cardImage = (ImageView) rowView.findViewById(R.id.imgCardFrontSmall);
        holder.swipeTimeText = (TextView) rowView.findViewById(R.id.tvSwipeTime);

        // Only the swipe-event layout is searched for tvSwipeMethod and tvCompetence; in
        // current-team mode these holder fields stay null.
        if(!isCurrentTeam) {
            holder.swipeMethodText = (TextView) rowView.findViewById(R.id.tvSwipeMethod);
        }

        holder.projectText = (TextView) rowView.findViewById(R.id.tvProject);
        holder.siteText = (TextView) rowView.findViewById(R.id.tvSite);
        holder.zoneText = (TextView) rowView.findViewById(R.id.tvZone);

        if(!isCurrentTeam) {
            holder.competenceText = (TextView) rowView.findViewById(R.id.tvCompetence);
        }

        holder.sponsorText = (TextView) rowView.findViewById(R.id.tvSponsor);


        // The tag is replaced by the item further down whenever the item is non-null, so it keeps
        // the holder only for null items.
        rowView.setTag(holder);


        SwipeEventListItem item = this.items.get(position);
        if (item != null) {

            holder.nameText.setText(item.Name);
            if(!isCurrentTeam) {
                // An uploaded swipe shows its name in green; otherwise the name keeps the layout's
                // colour.
                if(item.UploadedToServer) {
                    holder.nameText.setTextColor(Color.GREEN);
                }
            }
            // A non-empty VPID labels the row as a visitor pass; otherwise the number is split
            // after its first two characters, so "123456" becomes "12-3456", and a number shorter
            // than two characters makes substring throw.
            if(item.VPID != null && !item.VPID.equals("")) {
                holder.sentinelNoText.setText("Visitor Pass " + item.SentinelNo);
            }
            else {
                holder.sentinelNoText.setText(item.SentinelNo.substring(0,2) + "-" + item.SentinelNo.substring(2));
            }
            if(item.CardRender != null) {
                holder.cardImage.setImageBitmap(item.CardRender);
            }
            holder.swipeTimeText.setText(item.getSwipeTime());

            if(!isCurrentTeam) {

                // Both award types get " With Evidence" appended when a certificate is attached,
                // as in "Award Competence With Evidence"; every other type is shown unchanged.
                if(item.SwipeType.equals("Award Competence") || item.SwipeType.equals("Cardless Award Competence")) {
                    if(item.HasCertificate) {
                        holder.swipeMethodText.setText(item.SwipeType + " With Evidence");
                    }
                    else {
                        holder.swipeMethodText.setText(item.SwipeType);
                    }
                }
                else {
                    holder.swipeMethodText.setText(item.SwipeType);
                }
            }

            // Denied swipe types are coloured red; swipeMethodText is null in current team mode,
            // so the colouring is skipped there.
            if(!isCurrentTeam && (item.SwipeType.equals("Access Denied - System") || item.SwipeType.equals("Access Denied - Manual") || item.SwipeType.equals("Visitor Access Denied - System") || item.SwipeType.equals("Visitor Access Denied - Manual")
                || item.SwipeType.equals("Visitor Award Competence Denied") || item.SwipeType.equals("Award Competence Denied"))) {
                holder.swipeMethodText.setTextColor(Color.RED);
            }

            holder.projectText.setText(item.ProjectName);
            holder.siteText.setText(item.SiteName);

            // With a competence named, a site-specific item hides the project line and a
            // project-specific one hides the site line, so both can be hidden; with no competence
            // name both stay visible.
            if(item.CompetenceName != null && !item.CompetenceName.equals("")) {

                if(item.IsSiteSpecific) {
                    holder.projectText.setVisibility(View.GONE);
                }

                if(item.IsProjectSpecific) {
                    holder.siteText.setVisibility(View.GONE);
                }
            }

            holder.zoneText.setText(item.ZoneName);

            if(!isCurrentTeam) {
                holder.competenceText.setText(item.CompetenceName);
            }

            holder.sponsorText.setText(item.SponsorName);

            rowView.setTag(item);
        }

        return rowView;
    }

    static class ViewHolder {
        TextView nameText;
        TextView sentinelNoText;
        ImageView cardImage;
        TextView swipeTimeText;
        TextView swipeMethodText;
        TextView projectText;
        TextView siteText;
        TextView zoneText;
        TextView competenceText;
        TextView sponsorText;
    }
}
