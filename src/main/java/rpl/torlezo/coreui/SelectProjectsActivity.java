/*
 * Lets the user split projects between an unpicked list on the left and a picked list on the
 * right, then saves the right list as the picked set. Loading sorts each project from the database
 * by matching its ProjectID against the stored picks. The move buttons transfer the selected item
 * between the two ArrayLists and rebuild both adapters. Proceed replaces the stored picks with the
 * right list and closes.
 */
package rpl.torlezo.coreui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import rpl.torlezo.model.Project;

public class SelectProjectsActivity extends BaseDialogActivity {
	
	private Button backButton, proceedButton, moveLeftButton, moveRightButton;
	private ListView leftList, rightList;
	private ArrayList<Project> allProjects, pickedProjects, leftProjects, rightProjects;
	private NetworkRailDatabaseAdapter database;
	private ProjectAdapter leftAdapter, rightAdapter;
	
	/**
	 * A linear scan that compares ProjectID values, not object identity; a null picked list means
	 * nothing is picked.
	 */
	private Boolean isPicked(Project project){
		Boolean isPicked = false;
		if (pickedProjects == null){
			return isPicked;
		}
		for(Project p : pickedProjects){
			if (p.ProjectID.equals(project.ProjectID)){
				isPicked = true;
				break;
			}			
		}
		return isPicked;
	}
	
	/**
	 * Appends to leftProjects and rightProjects, so onCreate must create them first; a null
	 * project list leaves both empty.
	 */
	private void loadProjects(){
	
		allProjects = database.GetProjects("ALL");
		pickedProjects = database.GetPickedProjects();
		
		if (allProjects != null){
			for(Project project : allProjects){
				if (isPicked(project)){
					rightProjects.add(project);
				} else {
					leftProjects.add(project);
				}
			}
		}
		
		refreshLists();
	}
	
	private void moveSelectedProjectLeft(){
		// The selected item is moved to the end of the other list, and both adapters are rebuilt.
		Project selectedProject = rightAdapter.getSelectedItem();
		if (selectedProject != null){
			rightProjects.remove(selectedProject);
			leftProjects.add(selectedProject);
			refreshLists();
		}
	}
	
	private void moveSelectedProjectRight(){
		Project selectedProject = leftAdapter.getSelectedItem();
		if (selectedProject != null){
			leftProjects.remove(selectedProject);
			rightProjects.add(selectedProject);
			refreshLists();
		}
	}
	
	/**
	 * Fresh adapters are made each time, so the selection held by the previous adapters is dropped
	 * after every move.
	 */
	private void refreshLists(){
		leftAdapter = new ProjectAdapter(this, R.layout.select_projects_list_row, R.id.textViewProjectName, leftProjects, AppPreferences.getStandardColour(this));
        rightAdapter = new ProjectAdapter(this, R.layout.select_projects_list_row, R.id.textViewProjectName, rightProjects, AppPreferences.getStandardColour(this));
        
		leftList.setAdapter(leftAdapter);
		leftList.setOnItemClickListener(new SelectionClickListener(leftAdapter));	
		
        
		rightList.setAdapter(rightAdapter);
		rightList.setOnItemClickListener(new SelectionClickListener(rightAdapter));		
	}
	
	private void closeScreen(){
		finish();
	}
	
	/**
	 * Set on the first Proceed tap so a second tap cannot save twice before finish takes effect.
	 */
	private boolean proceeding;
	private void saveProjects(){
		// All stored picks are deleted before the right list is inserted, so the stored set ends
		// up equal to that list; an empty right list leaves nothing picked.
		database.Delete_AllPickedProjects();
		for(Project project : rightProjects){
			database.Insert_PickedProject(project);
		}
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_projects);
		leftList = new ListView(this);
		rightList = new ListView(this);
		leftProjects = new ArrayList<Project>();
		rightProjects = new ArrayList<Project>();
		database = AppSession.database;
		leftList = (ListView)findViewById(R.id.listLeft);
		rightList = (ListView)findViewById(R.id.listRight);
		// Runs only after both ListViews and both backing ArrayLists exist, because loading fills
		// the lists and attaches the adapters.
		loadProjects();
		
		backButton = (Button)findViewById(R.id.btnBack);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeScreen();
			}			
		});
		
		proceedButton = (Button)findViewById(R.id.btnProceed);
		proceedButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!proceeding){
					proceedButton.setEnabled(false);
					proceeding = true;
					saveProjects();
				}
			}			
		});
		
		moveLeftButton = (Button)findViewById(R.id.btnMoveLeft);
		moveLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				moveSelectedProjectLeft();
			}			
		});
		
		moveRightButton = (Button)findViewById(R.id.btnMoveRight);
		moveRightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				moveSelectedProjectRight();
			}			
		});
	}
}
