/*
 * Shows a Yes/No dialog whose labels, message and title come from the yesText, noText, message and
 * title arguments. onCreateView binds them, and each button's listener passes its choice once to
 * onChoice. onChoice reports the choice through the hosting activity's SerializableStatusCallback
 * and then dismisses the dialog.
 */
package app.torlezo.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import rpl.torlezo.util.SerializableStatusCallback;

/**
 * Yes/No dialog. Text comes from the arguments, and the choice is reported to the hosting
 * activity as "Yes" or "No".
 */
public class ConfirmationDialogFragment extends DialogFragment {	

	private TextView messageView;
	private Button yesButton;
	private Button noButton;
	private SerializableStatusCallback callback;
	private String title = "";
	private String message = "";
	private String yesText = "";
	private String noText = "";
	private boolean yesClicked;
	private boolean noClicked;

	/**
	 * Only the exact strings Yes and No are reported; the labels shown on the buttons do not
	 * change what is sent.
	 */
	private void onChoice(String chosen) {
		if (chosen.equals("No")) {
			callback.showStatus("No");
		}
		
		if (chosen.equals("Yes")) {
			callback.showStatus("Yes");
		}
		
		dismiss();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.confirmationdialogfragment, container, false);
        
        // The host activity must implement SerializableStatusCallback, or this cast throws
        // ClassCastException.
        callback = (SerializableStatusCallback) this.getActivity();
        yesText = this.getArguments().getString("yesText");
        noText = this.getArguments().getString("noText");
        message = this.getArguments().getString("message");
        title = this.getArguments().getString("title");
        
        messageView = (TextView) view.findViewById(R.id.tvMessage);
	 	messageView.setText(message);
	 		 	
	 	noButton = (Button) view.findViewById(R.id.btnNo);
	 	noButton.setText(noText);
	 	
	 	noButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag and the disabled button keep a fast double tap from reporting No twice.
				if (!noClicked) {
					noButton.setEnabled(false);
					noClicked = true;
					onChoice("No");
				};
			}
		});
	 	
	 	yesButton = (Button) view.findViewById(R.id.btnYes);	 	
	 	yesButton.setText(yesText);	  
	 	
	 	yesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!yesClicked) {
					yesButton.setEnabled(false);
					yesClicked = true;
					onChoice("Yes");
				};
			}
		});
	 	
        getDialog().setTitle(title);        
		return view;
	}
	
	@Override
    public void onDestroyView() {
        // For a retained dialog, clearing the dismiss message stops the dialog from being
        // dismissed when its view is torn down.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
