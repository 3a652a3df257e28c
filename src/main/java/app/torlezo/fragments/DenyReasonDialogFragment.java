/*
 * Lets the user pick a deny reason from a spinner and reports the outcome to the hosting activity.
 * The reason list comes from the arguments, or from the saved state after a recreate, and is shown
 * with a Please Select... placeholder at position 0. Yes is disabled while the placeholder is
 * selected. Pressing Yes stores the chosen reason in selectedReason and reports Selected, while No
 * reports null. The fragment is retained across configuration changes and saves the list for
 * restoration.
 */
package app.torlezo.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;

import rpl.torlezo.model.DenyReason;
import rpl.torlezo.util.SerializableStatusCallback;
import rpl.torlezo.util.TintedListAdapter;

public class DenyReasonDialogFragment extends DialogFragment {	
	private String colour;
	private Spinner reasonSpinner;
   	public ArrayList<DenyReason> denyReasons;
   	/**
   	 * Public so the host can read the choice after receiving Selected; only submitSelection
   	 * assigns it.
   	 */
   	public DenyReason selectedReason;
	private Button noButton;
	private Button yesButton;
    private Context context;
	private SerializableStatusCallback callback;
	private boolean yesClicked;
	private boolean noClicked;
    
	private void submitSelection() {
	    	selectedReason = (DenyReason)reasonSpinner.getSelectedItem();
	    	
	    	// The placeholder is recognised by its description text, so a reason whose description
	    	// is exactly Please Select... is never reported.
	    	if (!selectedReason.ReasonDescription.equals("Please Select...")) {
	    		callback.showStatus("Selected");
	    	}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.denyreasondialogfragment, container, false);        
        
        reasonSpinner = (Spinner) view.findViewById(R.id.spnReasons);
        
        // The callback and context are always the hosting activity. After a recreate, colour is
        // not restored.
        context = this.getActivity();
        // The host must implement SerializableStatusCallback, or this cast throws
        // ClassCastException.
        callback = (SerializableStatusCallback) this.getActivity();
        if (savedInstanceState != null) {
        	denyReasons = (ArrayList<DenyReason>) savedInstanceState.getSerializable("reasons");
        }
        else {
        	denyReasons = (ArrayList<DenyReason>)this.getArguments().getSerializable("reasons");
        	
        	colour = this.getArguments().getString("colour");
        }
	      
        // With no list, the spinner gets no adapter and the dialog title is not set.
        if (denyReasons != null) {
        	ArrayList<DenyReason> reasons = new ArrayList<DenyReason>(denyReasons);
        	
        	DenyReason firstReason = new DenyReason();        	
        	firstReason.ReasonID = "";
        	firstReason.ReasonDescription = "Please Select...";
        	        	
        	// Adds the placeholder to a copy of the list, so the shared list stays without it.
        	reasons.add(0, firstReason);        	
        	// The adapter gets the copy with the placeholder, so spinner position 0 is always the
        	// placeholder.
        	ArrayAdapter<DenyReason> adapter = new TintedListAdapter<DenyReason>(context, android.R.layout.simple_spinner_item, reasons, "#000000");
        	
        	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	reasonSpinner.setAdapter(adapter);
	        
	        Dialog dialog = this.getDialog();
	        dialog.setTitle("Select Reason");
	        // The title divider is looked up by name at run time; when no such view is found, the
	        // null check skips the tint.
	        int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
	        View divider = dialog.findViewById(dividerId);
	        if (divider != null) divider.setBackgroundColor(Color.GRAY);	        	        	        
        }
        
	 			 		 	
	 	yesButton = (Button) view.findViewById(R.id.btnYes);
	 	
	 	yesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!yesClicked) {
					yesButton.setEnabled(false);
					yesClicked = true;
					submitSelection();
				};
			}
		});
	 	
	 	noButton = (Button) view.findViewById(R.id.btnNo);
	 	
	 	noButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!noClicked) {
					noButton.setEnabled(false);
					noClicked = true;
			    	// Cancel is signalled to the host as a null status rather than a string.
			    	callback.showStatus(null);
				};
			}
		});
	 	
		reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				Spinner spinner = (Spinner) parent;
				
				// This local shadows the field, so choosing an item only toggles Yes and never
				// changes selectedReason.
				DenyReason selectedReason = (DenyReason)spinner.getSelectedItem();
				
				if (selectedReason.ReasonDescription.equals("Please Select...")) {
				 	yesButton.setEnabled(false);
				}
				else {
					yesButton.setEnabled(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}				
		});
	 		 	
        // Keeps the fragment across configuration changes; onDestroyView then clears the dismiss
        // message.
        setRetainInstance(true);
		return view;
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the list without the placeholder, which is added again on restore.
		savedInstanceState.putSerializable("reasons", this.denyReasons);
        super.onSaveInstanceState(savedInstanceState);
    }
	
	@Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
	
}
