/*
 * Builds a table of a card's company-based competences inside the shared other-tab layout.
 * onCreateView reads the card and an optional colour from the arguments, tints the title, message
 * and footer, then calls refreshTable. That adds rows only when the card is not suspended,
 * cancelled, expired or CSCS-expired and has a primary sponsor; otherwise the table is hidden.
 * Rows are added per distinct competence group: a bold, tinted header row followed by one row per
 * competence that carries a company ID.
 */
package app.torlezo.fragments;

import android.graphics.Bitmap;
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
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;

import rpl.torlezo.model.Competence;
import rpl.torlezo.model.CompetenceGroup;
import rpl.torlezo.model.SentinelCard;

public class CompanyCompetenceFragment extends Fragment {
	
	private SentinelCard card;
	private TextView titleView;
	private TextView messageView;
	private TextView footerView;
	private String colour;
	private TableLayout competenceTable;

	public CompanyCompetenceFragment() {
		
	}

	private void refreshTable() {
		// All five conditions must hold; failing any one adds no rows and sets the table to GONE,
		// so it takes no space.
		if (!card.getIsSuspended() && !card.getIsCancelled() && !card.getIsExpired() && !card.getIsCSCSExpired() && card.hasPrimarySponsor()) {
            this.addCompanyCompetenceRows();
        }
        else {
        	competenceTable.setVisibility(View.GONE);
        }			
	}
	
	private void addCompanyCompetenceRows() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inMutable = true;

        Bitmap probationOverlay = BitmapFactory.decodeResource(this.getActivity().getResources(), R.drawable.probation, opts);        
        Bitmap greenSquareOverlay = BitmapFactory.decodeResource(this.getActivity().getResources(), R.drawable.green_square, opts);
        
        // Only groups for the company-based kind are listed; each group gets its header before the
        // company ID filter below, so a group with no matching competences shows just its header.
        ArrayList<CompetenceGroup> groups = card.getDistinctCompetenceGroups(SentinelCard.COMPANYBASED);
        
        for (CompetenceGroup group : groups) {                
        	TableRow headerRow = new TableRow(this.getActivity());
        	
	        TextView groupNameText = new TextView(this.getActivity());        
	        LayoutParams headerRowParams = new TableRow.LayoutParams();
	        // Weight 1 lets the single header cell stretch across the row.
	        headerRowParams.weight = 1;
	        headerRowParams.leftMargin = 5;        
	        headerRowParams.rightMargin = 5;
	        
	        groupNameText.setText(group.GroupName);
	        
	        if (colour != null) {
	        	groupNameText.setTextColor(Color.parseColor(colour));
	        }
	        
	        groupNameText.setLayoutParams(headerRowParams);
	        
	        // The header background comes from a resource colour, while the text colour follows
	        // the colour argument only when one was given.
	        groupNameText.setBackgroundColor(this.getResources().getColor(R.color.CompetenceTableHeaderRow));
	        groupNameText.setTypeface(null, Typeface.BOLD);

	        headerRow.addView(groupNameText);        
	        competenceTable.addView(headerRow);
                    
            for (Competence competence : group.listCompetences()) {
            	// Competences with a null or empty company ID are skipped entirely, so only
            	// company-linked ones get a row.
            	if (competence.CompanyID != null && !competence.CompanyID.equals("")) {
	            	TableRow row = new TableRow(this.getActivity());
	            	
	                LayoutParams rowParams = new TableRow.LayoutParams();
	                
	                rowParams.leftMargin = 15;

	                row.setLayoutParams(rowParams);
	                
	                TextView descriptionText = new TextView(this.getActivity());
	                
	                LayoutParams descriptionParams = new TableRow.LayoutParams();
	
	                LayoutParams expiryParams = new TableRow.LayoutParams();	                
	                
	                // With width 0, the three cells share the row by weight alone: 9, 1 and 5 out
	                // of 15 parts give the description 60%, the icon column about 7% and the
	                // expiry about 33%.
	                descriptionParams.weight = 9;
	                descriptionParams.width = 0;
                    descriptionParams.gravity = Gravity.LEFT;
                    
	                expiryParams.weight = 5;
	                expiryParams.width = 0;
	                expiryParams.leftMargin = 0;
                    expiryParams.gravity = Gravity.LEFT;            
	                
	                String description = competence.Name;

                    // Example: a competence named Lifting with company name North is shown as
                    // Lifting (North).
                    if (competence.CompanyID != null && !competence.CompanyID.equals("")) {
                    	description += " (" + competence.CompanyName + ")";
                    }
	
	                descriptionText.setText(description);
	                // The margin is set before the params are applied to the view below, so it
	                // still takes effect.
	                descriptionParams.leftMargin = 15;      
	                descriptionText.setTypeface(null, Typeface.NORMAL);
	                
	                TextView expiryText = new TextView(this.getActivity());
	        
	                // getExpiryDate must not return null, since equals is called on its result;
	                // only the exact string 01/12/9999 gives an empty cell, and any other value is
	                // shown unchanged.
	                if (competence.getExpiryDate().equals("01/12/9999")) {
	                    expiryText.setText("");
	                }
	                else {
	                    expiryText.setText(competence.getExpiryDate());
	                }
	        
	                descriptionText.setLayoutParams(descriptionParams);
	                expiryText.setLayoutParams(expiryParams);
	                descriptionText.setTextColor(this.getResources().getColor(R.color.NormalCompetenceColour));
	                expiryText.setTextColor(this.getResources().getColor(R.color.NormalCompetenceColour));
	                
	                // Empty image column between the description and the expiry date
	                LayoutParams iconParams = new TableRow.LayoutParams();
	                iconParams.weight = 1;
	                iconParams.width = 0;
	                iconParams.leftMargin = 5;
	
	                ImageView iconStatus = new ImageView(this.getActivity());	                
	                
	                iconStatus.setLayoutParams(iconParams);
	
	                // Cells are added in the same order as their weights: description, icon
	                // column, expiry.
	                row.addView(descriptionText);
	                row.addView(iconStatus);
	                row.addView(expiryText);	
	        
	                competenceTable.addView(row);
                }
            }       
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.othertabfragment, container, false);

        // The bundle must hold the card; colour may be absent, but a present value must be
        // accepted by Color.parseColor, or the tint calls throw IllegalArgumentException.
        card = (SentinelCard)this.getArguments().getSerializable("card");
        colour = this.getArguments().getString("colour");
        
        competenceTable = (TableLayout)view.findViewById(R.id.tblOther);
        titleView = (TextView)view.findViewById(R.id.textView3);
        messageView = (TextView)view.findViewById(R.id.txtMessage);
        footerView = (TextView)view.findViewById(R.id.textView4);
                
        if (colour != null) {
        	titleView.setTextColor(Color.parseColor(colour));
        	messageView.setTextColor(Color.parseColor(colour));
        	footerView.setTextColor(Color.parseColor(colour));
        }

		// Runs on each view creation against a freshly inflated table, so rows are never appended
		// twice to the same table.
		refreshTable();
		
		return view;
	}
}
