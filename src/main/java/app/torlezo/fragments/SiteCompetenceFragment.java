/*
 * Shows a card's competences that have a non-empty site code as a table, with one bold header row
 * per competence group followed by one row per matching competence. onCreateView reads the card
 * and an optional colour string from the fragment arguments, looks up the table and three text
 * views, and tints them. It then calls updateVisibility, which either hides the table or has
 * populateCompetences append rows to it. Rows are built once per view creation, so the fields must
 * be assigned before updateVisibility runs.
 */
package app.torlezo.fragments;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import rpl.torlezo.model.Competence;
import rpl.torlezo.model.CompetenceGroup;
import rpl.torlezo.model.SentinelCard;

public class SiteCompetenceFragment extends Fragment {

    /**
     * Deserialized from the "card" argument in onCreateView; updateVisibility and
     * populateCompetences both read it, so neither may run before it is set.
     */
    private SentinelCard card;

    /**
     * Optional text colour from the "colour" argument; when present it must be a string
     * Color.parseColor accepts, or parsing throws at its first use.
     */
    private String colour = null;
    private TextView headerText;
    private TextView messageText;
    private TextView footerText;
    private TableLayout competenceTable;

    /**
     * Any one of the suspended, cancelled, expired or CSCS-expired flags hides the table without
     * building rows; otherwise the table is filled only when the card has a primary sponsor, and
     * hidden when it does not.
     */
    private void updateVisibility() {

        if(card.getIsSuspended() || card.getIsCancelled() || card.getIsExpired() || card.getIsCSCSExpired()) {
            competenceTable.setVisibility(View.GONE);
        }
        else {

            if(card.hasPrimarySponsor()) {
                populateCompetences();
            }
            else {
                competenceTable.setVisibility(View.GONE);
            }
        }

    }

    private void populateCompetences() {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inMutable = true;
        BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.probation, options);
        BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.green_square, options);

        // Each group gets its header row before its competences are filtered, so a group can
        // appear with no rows under it when none of its competences has a site code.
        for (CompetenceGroup cg : card.getDistinctCompetenceGroups(card.SITEBASED)) {

            TableRow trGroup = new TableRow(getActivity());
            TextView groupText = new TextView(getActivity());
            TableRow.LayoutParams llGrpTxt = new TableRow.LayoutParams();
            llGrpTxt.weight = 1;
            llGrpTxt.leftMargin = 5;
            llGrpTxt.rightMargin = 5;
            groupText.setText(cg.GroupName);
            if(colour != null) {
                groupText.setTextColor(Color.parseColor(colour));
            }
            groupText.setLayoutParams(llGrpTxt);
            groupText.setBackgroundColor(getResources().getColor(R.color.CompetenceTableHeaderRow));
            groupText.setTypeface(null, Typeface.BOLD);
            trGroup.addView(groupText);
            competenceTable.addView(trGroup);

            for (Competence c : cg.listCompetences()) {
                if(!c.SiteCode.equals("")) { //Site based

                    TableRow tr = new TableRow(getActivity());
                    TableRow.LayoutParams llRow = new TableRow.LayoutParams();
                    llRow.leftMargin = 15;
                    tr.setLayoutParams(llRow);

                    TextView competence = new TextView(getActivity());
                    TableRow.LayoutParams llC = new TableRow.LayoutParams();
                    // Width 0 with weights makes the row split its width by weight across name 9,
                    // status 1 and expiry 5; of 15 shares the name takes 9 (60%) and the expiry 5
                    // (a third), before margins.
                    llC.weight = 9;
                    llC.width = 0;
                    llC.gravity = Gravity.LEFT;
                    TableRow.LayoutParams llE = new TableRow.LayoutParams();
                    llE.weight = 5;
                    llE.width = 0;
                    llE.leftMargin = 0;
                    llE.gravity = Gravity.LEFT;
                    String compName = c.Name;

                    // Every competence reaching this point has already passed the non-empty
                    // site-code check, so each name gets its site name appended; a competence "X"
                    // at site "Y" shows as "X (Y)".
                    if(!c.SiteCode.equals("")) {
                        compName = compName + " (" + c.SiteName + ")";
                    }

                    competence.setText(compName);
                    llC.leftMargin = 15;

                    competence.setTypeface(null, Typeface.NORMAL);

                    TextView expiry = new TextView(getActivity());
                    // Only this exact expiry string is blanked; any other value, including an
                    // empty one, is shown as it is.
                    if (c.getExpiryDate().equals("01/12/9999")) {
                        expiry.setText("");
                    }
                    else {
                        expiry.setText(c.getExpiryDate());
                    }

                    competence.setLayoutParams(llC);
                    expiry.setLayoutParams(llE);

                    competence.setTextColor(getResources().getColor(R.color.NormalCompetenceColour));
                    expiry.setTextColor(getResources().getColor(R.color.NormalCompetenceColour));

                    TableRow.LayoutParams ll5 = new TableRow.LayoutParams();
                    ll5.weight = 1;
                    ll5.width = 0;
                    ll5.leftMargin = 5;

                    ImageView status = new ImageView(getActivity());
                    status.setLayoutParams(ll5);
                    // The add order fixes the columns as name, status image, then expiry, which
                    // lines up with the weights set on each view above.
                    tr.addView(competence);
                    tr.addView(status);
                    tr.addView(expiry);
                    competenceTable.addView(tr);
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.othertabfragment, container, false);

        // The arguments bundle must exist and hold a SentinelCard under "card"; the cast fails for
        // any other serializable type.
        card = (SentinelCard) getArguments().getSerializable("card");
        colour = getArguments().getString("colour");

        competenceTable = (TableLayout) v.findViewById(R.id.tblOther);

        headerText = (TextView)v.findViewById(R.id.textView3);
        messageText = (TextView)v.findViewById(R.id.txtMessage);
        footerText = (TextView)v.findViewById(R.id.textView4);

        if(colour != null) {
            headerText.setTextColor(Color.parseColor(colour));
            messageText.setTextColor(Color.parseColor(colour));
            footerText.setTextColor(Color.parseColor(colour));
        }

        // Runs last because it needs both card and competenceTable assigned above.
        updateVisibility();

        return v;
    }
}
