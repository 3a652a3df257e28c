/*
 * Builds a read-only screen that lists the competences required at three levels (project, site and
 * zone), each in its own table under a coloured heading. onCreate inflates the layout and finds
 * the tables and labels. It then sets each heading from a level name in preferences plus the
 * matching session name and wires the back button to finish. Last, it loads three lists through
 * AppSession with the session's database adapter and hands each list to its populate method. Each
 * populate method appends one single-cell row per competence, or a lone "None" row when the list
 * is null or empty. The zone table is hidden instead when the session has no zone id.
 */
package rpl.torlezo.coreui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import rpl.torlezo.model.ProjectCompetence;
import rpl.torlezo.model.SiteCompetence;
import rpl.torlezo.model.ZoneCompetence;

/**
 * The view fields are assigned in onCreate and read by the populate methods, so those methods only
 * work after the findViewById calls have run.
 */
public class CompetenceRequirementsActivity extends NfcActivity {

	/**
	 * Target tables for the populate methods; rows are only ever appended, never cleared, so
	 * populating a table twice would show every row twice.
	 */
	private TableLayout projectTable;
	private TableLayout siteTable;
	private TableLayout zoneTable;
	private TextView projectLabel;
	private TextView siteLabel;
	private TextView zoneLabel;
	private Button backButton;
	/**
	 * Taken from AppSession in onCreate and passed to each of the three AppSession load calls;
	 * this class never replaces or closes it.
	 */
	protected NetworkRailDatabaseAdapter database;
	
	/**
	 * Null and empty lists are treated alike: both produce exactly one "None" row, so the table is
	 * never left blank.
	 */
	private void populateProjectCompetences(ArrayList<ProjectCompetence> compList)
	{
		if(compList != null && compList.size() != 0)
		{
			for(ProjectCompetence comp : compList)
			{
				//Set up the row params
				TableRow row = new TableRow(this);
				// Layout margins are in pixels, so the row is indented 15 pixels from the table
				// edge.
				TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams();
				tableRowParams.leftMargin = 15;
				row.setLayoutParams(tableRowParams);
				
	            //Set up the description
				TextView description = new TextView(this);
	            TableRow.LayoutParams rowElementParams1 = new TableRow.LayoutParams();
	            // A zero width with a weight makes the cell's width come from its weight share
	            // rather than from the length of its text.
	            rowElementParams1.weight = 9;
	            rowElementParams1.width = 0;
	            rowElementParams1.gravity = Gravity.LEFT;
	            
	            //Set up the result
	            TableRow.LayoutParams rowElementParams2 = new TableRow.LayoutParams();
	            rowElementParams2.weight = 5;
	            rowElementParams2.width = 0;
	            rowElementParams2.leftMargin = 0;
	            rowElementParams2.gravity = Gravity.LEFT;
	            
	            //Left
	            rowElementParams1.leftMargin = 15;
	            String text = comp.Name;
	            // The project flag is checked before the company flag, so a competence with both
	            // flags gets only the project name. For example, Name "PTS" with ProjectSpecific
	            // set and ProjectName "Alpha" shows "PTS (Alpha)"; with neither flag set it shows
	            // just "PTS".
	            if(comp.ProjectSpecific)
	            {
	            	text += " (" + comp.ProjectName + ")";
	            }  
	            else if(comp.CompanySpecific)
	            {
	            	text += " (" + comp.CompanyName + ")";
	            }
	            description.setText(text);
	            rowElementParams1.rightMargin = 0;
	            // Passing a null typeface keeps the view's default font family and only forces the
	            // normal style.
	            description.setTypeface(null, Typeface.NORMAL);
	            description.setLayoutParams(rowElementParams1);
	                        
	            //Add them to the row
	            row.addView(description);
	                    
	            //Add the row to the table body
				projectTable.addView(row);	
			}
		}
		else
		{
			//Set up the row params
			TableRow row = new TableRow(this);
			// The placeholder row uses the same margins and weight as a real row, so "None" lines
			// up where a competence name would sit.
			TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams();
			tableRowParams.leftMargin = 15;
			row.setLayoutParams(tableRowParams);
			
            //Set up the description
			TextView description = new TextView(this);
            TableRow.LayoutParams rowElementParams1 = new TableRow.LayoutParams();
            rowElementParams1.weight = 9;
            rowElementParams1.width = 0;
            rowElementParams1.gravity = Gravity.LEFT;
            
            //Set up the result
            TableRow.LayoutParams rowElementParams2 = new TableRow.LayoutParams();
            rowElementParams2.weight = 5;
            rowElementParams2.width = 0;
            rowElementParams2.leftMargin = 0;
            rowElementParams2.gravity = Gravity.LEFT;
            
            //Left
            rowElementParams1.leftMargin = 15;
            description.setText("None");
            rowElementParams1.rightMargin = 0;
            description.setTypeface(null, Typeface.NORMAL);
            description.setLayoutParams(rowElementParams1);
                                    
            //Add them to the row
            row.addView(description);
                            
            //Add the row to the table body
			projectTable.addView(row);	
		}
	}
	
	/**
	 * Same row layout as the project method, but filling siteTable. The suffix comes from the
	 * competence's own SiteName, not from the session's site name.
	 */
	private void populateSiteCompetences(ArrayList<SiteCompetence> compList)
	{
		if(compList != null && compList.size() != 0)
		{
			for(SiteCompetence comp : compList)
			{
				//Set up the row params
				TableRow row = new TableRow(this);
				TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams();
				tableRowParams.leftMargin = 15;
				row.setLayoutParams(tableRowParams);
				
	            //Set up the description
				TextView description = new TextView(this);
	            TableRow.LayoutParams rowElementParams1 = new TableRow.LayoutParams();
	            rowElementParams1.weight = 9;
	            rowElementParams1.width = 0;
	            rowElementParams1.gravity = Gravity.LEFT;
	            
	            //Set up the result
	            TableRow.LayoutParams rowElementParams2 = new TableRow.LayoutParams();
	            rowElementParams2.weight = 5;
	            rowElementParams2.width = 0;
	            rowElementParams2.leftMargin = 0;
	            rowElementParams2.gravity = Gravity.LEFT;
	            
	            //Left
	            rowElementParams1.leftMargin = 15;
	            String text = comp.Name;
	            // Site-specific wins over company-specific. A competence with both flags shows
	            // only the site name, e.g. "PTS (Depot)".
	            if(comp.SiteSpecific)
	            {
	            	text += " (" + comp.SiteName + ")";
	            }   
	            else if(comp.CompanySpecific)
	            {
	            	text += " (" + comp.CompanyName + ")";
	            }
	            description.setText(text);
	            rowElementParams1.rightMargin = 0;
	            description.setTypeface(null, Typeface.NORMAL);
	            description.setLayoutParams(rowElementParams1);
	                        
	            //Add them to the row
	            row.addView(description);
	                    
	            //Add the row to the table body
				siteTable.addView(row);	
			}
		}
		else
		{
			//Set up the row params
			TableRow row = new TableRow(this);
			// Placeholder for a null or empty site list, laid out like a real row.
			TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams();
			tableRowParams.leftMargin = 15;
			row.setLayoutParams(tableRowParams);
			
            //Set up the description
			TextView description = new TextView(this);
            TableRow.LayoutParams rowElementParams1 = new TableRow.LayoutParams();
            rowElementParams1.weight = 9;
            rowElementParams1.width = 0;
            rowElementParams1.gravity = Gravity.LEFT;
            
            //Set up the result
            TableRow.LayoutParams rowElementParams2 = new TableRow.LayoutParams();
            rowElementParams2.weight = 5;
            rowElementParams2.width = 0;
            rowElementParams2.leftMargin = 0;
            rowElementParams2.gravity = Gravity.LEFT;
            
            //Left
            rowElementParams1.leftMargin = 15;
            description.setText("None");
            rowElementParams1.rightMargin = 0;
            description.setTypeface(null, Typeface.NORMAL);
            description.setLayoutParams(rowElementParams1);
                                    
            //Add them to the row
            row.addView(description);
                            
            //Add the row to the table body
			siteTable.addView(row);	
		}
	}
	
	/**
	 * Unlike the project and site methods, this checks the session zone first. A null or empty
	 * zone id sets zoneTable to GONE, so it takes no space, and compList is not read at all.
	 */
	private void populateZoneCompetences(ArrayList<ZoneCompetence> compList)
	{
		if(AppSession.getZoneId() == null || AppSession.getZoneId().equals(""))
		{			
			zoneTable.setVisibility(View.GONE);
		}
		else
		{
			// Reached only when a zone is set; an empty or null list then gives the single "None"
			// row.
			if(compList != null && compList.size() != 0)
			{
				for(ZoneCompetence comp : compList)
				{
					//Set up the row params
					TableRow row = new TableRow(this);
					TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams();
					tableRowParams.leftMargin = 15;
					row.setLayoutParams(tableRowParams);
					
		            //Set up the description
					TextView description = new TextView(this);
		            TableRow.LayoutParams rowElementParams1 = new TableRow.LayoutParams();
		            rowElementParams1.weight = 9;
		            rowElementParams1.width = 0;
		            rowElementParams1.gravity = Gravity.LEFT;
		            
		            //Set up the result
		            TableRow.LayoutParams rowElementParams2 = new TableRow.LayoutParams();
		            rowElementParams2.weight = 5;
		            rowElementParams2.width = 0;
		            rowElementParams2.leftMargin = 0;
		            rowElementParams2.gravity = Gravity.LEFT;
		            
		            //Left
		            rowElementParams1.leftMargin = 15;
		            String text = comp.Name;
		            // The suffix here comes from the session, not from the competence: the site
		            // name for site-specific, the zone name for zone-specific. These match the names
		            // shown in the site and zone headings. Checks run in order site, zone,
		            // company, so the first flag set decides the suffix.
		            if(comp.SiteSpecific)
		            {
		            	text += " (" + AppSession.getSiteName() + ")";
		            }   
		            else if(comp.ZoneSpecific)
		            {
		            	text += " (" + AppSession.getZoneName() + ")";
		            }
		            else if(comp.CompanySpecific)
		            {
		            	text += " (" + comp.CompanyName + ")";
		            }
		            description.setText(text);
		            rowElementParams1.rightMargin = 0;
		            description.setTypeface(null, Typeface.NORMAL);
		            description.setLayoutParams(rowElementParams1);
		                        
		            //Add them to the row
		            row.addView(description);
		                    
		            //Add the row to the table body
					zoneTable.addView(row);	
				}
			}
			else
			{
				//Set up the row params
				TableRow row = new TableRow(this);
				// Placeholder for a zone that is set but has no competences.
				TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams();
				tableRowParams.leftMargin = 15;
				row.setLayoutParams(tableRowParams);
				
	            //Set up the description
				TextView description = new TextView(this);
	            TableRow.LayoutParams rowElementParams1 = new TableRow.LayoutParams();
	            rowElementParams1.weight = 9;
	            rowElementParams1.width = 0;
	            rowElementParams1.gravity = Gravity.LEFT;
	            
	            //Set up the result
	            TableRow.LayoutParams rowElementParams2 = new TableRow.LayoutParams();
	            rowElementParams2.weight = 5;
	            rowElementParams2.width = 0;
	            rowElementParams2.leftMargin = 0;
	            rowElementParams2.gravity = Gravity.LEFT;
	            
	            //Left
	            rowElementParams1.leftMargin = 15;
	            description.setText("None");
	            rowElementParams1.rightMargin = 0;
	            description.setTypeface(null, Typeface.NORMAL);
	            description.setLayoutParams(rowElementParams1);
	                                    
	            //Add them to the row
	            row.addView(description);
	                            
	            //Add the row to the table body
				zoneTable.addView(row);	
			}
		}
	}
	
	/**
	 * Order matters here: setContentView comes first so findViewById can find the tables, and the
	 * tables must be found before the populate calls add rows to them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		setContentView(R.layout.activity_competence_requirements);
		
		//Find views
        projectTable = (TableLayout)findViewById(R.id.tblProjectRequirements);
        siteTable = (TableLayout)findViewById(R.id.tblSiteRequirements);
        zoneTable = (TableLayout)findViewById(R.id.tblZoneRequirements);
        projectLabel = (TextView)findViewById(R.id.textViewProject);
        siteLabel = (TextView)findViewById(R.id.textViewSite);
        zoneLabel = (TextView)findViewById(R.id.textViewZone);
        
        // The colour string from preferences is parsed with Color.parseColor, which accepts forms
        // such as "#RRGGBB" and throws IllegalArgumentException on text it cannot parse.
        projectLabel.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
        siteLabel.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
        zoneLabel.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
        // Each heading joins the level name from preferences with the matching session name, e.g.
        // "Competences Required for Site Depot".
        projectLabel.setText("Competences Required for " + AppPreferences.getProjectLevelName(this) + " " + AppSession.getProjectName());
        siteLabel.setText("Competences Required for " + AppPreferences.getSiteLevelName(this) + " " + AppSession.getSiteName());
        zoneLabel.setText("Competences Required for " + AppPreferences.getZoneLevelName(this) + " " + AppSession.getZoneName());
        
        //Setup listener on the navigation button
        backButton = (Button)findViewById(R.id.btnBack);
        // The button colour is only changed when a preferred colour exists; otherwise the layout's
        // colour stays.
        if(AppPreferences.getStandardColour(this) != null)
        {
        	backButton.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
        }
        // Back simply finishes the activity; nothing on this screen needs saving.
        backButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view)
			{
				closeScreen();
			}
		});
        
        //Load the relevant competences
        database = AppSession.database;
        // All three lists are loaded before any table is filled, each through the same adapter
        // taken from the session.
        ArrayList<ProjectCompetence> projectComps = AppSession.loadProjectCompetences(database);
        ArrayList<SiteCompetence> siteComps = AppSession.loadSiteCompetences(database);
        ArrayList<ZoneCompetence> zoneComps = AppSession.loadZoneCompetences(database);       
        
        //Populate
        populateProjectCompetences(projectComps);
        populateSiteCompetences(siteComps);
        populateZoneCompetences(zoneComps);
        
        super.onCreate(savedInstanceState);
	}
    
    /**
     * Calls finish(), which ends this activity and returns to the screen below it in the task.
     */
    private void closeScreen()
    {
    	finish();
    }
}
