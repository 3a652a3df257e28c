/*
 * Builds a table of a card's project-based competences in the shared other-tab layout.
 * onCreateView reads the card and an optional colour from the arguments, tints the title, message
 * and footer text, and calls refreshTable. When the card is not suspended, cancelled, expired or
 * CSCS-expired and has a primary sponsor, rows are added group by group: a bold header tinted by
 * the colour, then one row per competence linked to a project. Otherwise the table is hidden.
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

public class ProjectCompetenceFragment extends Fragment {
	
	private SentinelCard card;
	private TextView titleView;
	private TextView messageView;
	private TextView footerView;
	private String colour;
	private TableLayout competenceTable;

	public ProjectCompetenceFragment() {
		
	}

	private void refreshTable() {
		// All five checks must pass; a card failing any one shows no competence rows at all, and
		// the table is set to GONE so it takes no space.
		if (!card.getIsSuspended() && !card.getIsCancelled() && !card.getIsExpired() && !card.getIsCSCSExpired() && card.hasPrimarySponsor()) {
            this.addProjectCompetenceRows();
        }
        else {
        	competenceTable.setVisibility(View.GONE);
        }			
	}
	
	private void addProjectCompetenceRows() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inMutable = true;

        Bitmap probationImage = BitmapFactory.decodeResource(this.getActivity().getResources(), R.drawable.probation, opts);        
        Bitmap greenSquareImage = BitmapFactory.decodeResource(this.getActivity().getResources(), R.drawable.green_square, opts);
        
        // Groups are taken for the project-based kind only; a group's header row is added before
        // filtering, so a group with no project-linked competences shows just its header.
        ArrayList<CompetenceGroup> groups = card.getDistinctCompetenceGroups(SentinelCard.PROJECTBASED);
        
        for (CompetenceGroup group : groups) {                
        	TableRow headerRow = new TableRow(this.getActivity());
        	
	        TextView groupNameText = new TextView(this.getActivity());        
	        LayoutParams headerRowParams = new TableRow.LayoutParams();
	        headerRowParams.weight = 1;
	        headerRowParams.leftMargin = 5;        
	        headerRowParams.rightMargin = 5;
	        
	        groupNameText.setText(group.GroupName);
	        
	        // The header text keeps its default colour when no colour argument was given.
	        if (colour != null) {
	        	groupNameText.setTextColor(Color.parseColor(colour));
	        }
	        
	        groupNameText.setLayoutParams(headerRowParams);
	        
	        // The header background is a fixed resource colour, independent of the colour
	        // argument.
	        groupNameText.setBackgroundColor(this.getResources().getColor(R.color.CompetenceTableHeaderRow));
	        groupNameText.setTypeface(null, Typeface.BOLD);

	        headerRow.addView(groupNameText);        
	        competenceTable.addView(headerRow);
                    
            for (Competence competence : group.listCompetences()) {
            	// A null or empty project ID excludes the competence from this table.
            	if (competence.ProjectID != null && !competence.ProjectID.equals("")) {
	            	TableRow row = new TableRow(this.getActivity());
	            	
	                LayoutParams rowParams = new TableRow.LayoutParams();
	                
	                rowParams.leftMargin = 15;

	                row.setLayoutParams(rowParams);
	                
	                TextView descriptionText = new TextView(this.getActivity());
	                
	                LayoutParams descriptionParams = new TableRow.LayoutParams();
	
	                LayoutParams expiryParams = new TableRow.LayoutParams();	                
	                
	                // Width 0 makes the row split its space by weight alone; with 9, 1 and 5, the
	                // description, icon and expiry cells get 9/15, 1/15 and 5/15 of the width.
	                descriptionParams.weight = 9;
	                descriptionParams.width = 0;
                    descriptionParams.gravity = Gravity.LEFT;
                    
	                expiryParams.weight = 5;
	                expiryParams.width = 0;
	                expiryParams.leftMargin = 0;
                    expiryParams.gravity = Gravity.LEFT;
	                
	                String description = competence.Name;

                    if (competence.ProjectID != null && !competence.ProjectID.equals("")) {
                    	// Example: a competence named Welding with project name Depot is shown as
                    	// Welding (Depot).
                    	description += " (" + competence.ProjectName + ")";
                    }
	
	                descriptionText.setText(description);
	                // Set before the params are attached to the view below, so this margin is
	                // applied.
	                descriptionParams.leftMargin = 15;      
	                descriptionText.setTypeface(null, Typeface.NORMAL);
	                
	                TextView expiryText = new TextView(this.getActivity());
	        
	                // Only the exact expiry string 01/12/9999 is blanked; getExpiryDate must not
	                // return null here, as equals is called on its result.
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
	
	                // Children are added in the same order as their weights: description, icon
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
        
        // The bundle must hold the card under card; colour may be missing, but a present value
        // must be accepted by Color.parseColor, or the tint calls throw IllegalArgumentException.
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

		// Runs once per view creation on a freshly inflated table, so recreating the view does not
		// duplicate rows.
		refreshTable();
		
		return view;
	}

}
