/*
 * Base activity that gives subclasses ready-made modal alert dialogs, one shared progress dialog,
 * and action bar branding from AppPreferences. Each alert helper builds a Holo light AlertDialog,
 * colours its title and message, shows it with cancelling turned off, and then repaints the title
 * divider gray. The helpers differ only in what their buttons do: close, close and finish a given
 * activity, or send a broadcast. The two progress helpers share the progressDialog field: they
 * create a spinner when none is visible, update it while it is visible, and dismiss it when asked
 * to hide.
 */
package rpl.torlezo.coreui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;

public class BaseDialogActivity extends FragmentActivity {

    /**
     * The one progress dialog used by both showProgressDialog and showPlainProgressDialog. A show
     * call that finds it null or not visible replaces it with a new instance.
     */
    protected ProgressDialog progressDialog;
    private int retryCount=0;


    /**
     * Shows an information dialog whose only button closes it; pressing Ok has no other effect.
     */
    protected void showMessageDialog(String title, String message) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

        SpannableString messageText = new SpannableString(message);
        // The span runs from index 0 to the full length, so every character of the message is
        // drawn black; an empty message gets an empty span.
        messageText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, messageText.length(), 0);

        SpannableString titleText = new SpannableString(title);
        titleText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, titleText.length(), 0);


        // With setCancelable(false), the back key and taps outside do not close the dialog, so the
        // user has to press Ok.
        builder.setMessage(messageText)
                .setTitle(titleText)
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // The divider lookup comes after show() so that the dialog's view hierarchy already
        // exists.
        Dialog alertMessage = builder.show();

        // Finds the Holo title divider by its resource name at runtime and paints it gray in place
        // of the theme's colour.
        int dividerId = alertMessage.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = alertMessage.findViewById(dividerId);
        divider.setBackgroundColor(Color.GRAY);

    }

    /**
     * Same dialog as showMessageDialog, but Ok also finishes the activity passed in, which need
     * not be this one. Because the dialog cannot be cancelled, closing it always ends that
     * activity.
     */
    protected void showFinishDialog(String title, String message, final Activity activity) {


        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

        SpannableString messageText = new SpannableString(message);
        messageText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, messageText.length(), 0);

        SpannableString titleText = new SpannableString(title);
        titleText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, titleText.length(), 0);


        builder.setMessage(messageText)
                .setTitle(titleText)
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                activity.finish();
                            }
                        });

        Dialog alertMessage = builder.show();

        int dividerId = alertMessage.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = alertMessage.findViewById(dividerId);
        divider.setBackgroundColor(Color.GRAY);

    }

    /**
     * Confirmation dialog. Ok sends a broadcast Intent carrying only the given action string, so
     * it reaches any receiver registered for that action. Cancel only closes the dialog.
     */
    protected void showBroadcastDialog(String title, String message, final String action) {


        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

        SpannableString messageText = new SpannableString(message);
        messageText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, messageText.length(), 0);

        SpannableString titleText = new SpannableString(title);
        titleText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, titleText.length(), 0);


        builder.setMessage(messageText)
                .setTitle(titleText)
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // This handler does not call cancel, because an AlertDialog closes
                                // itself after a button click.
                                Intent intent = new Intent(action);
                                sendBroadcast(intent);
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        Dialog alertMessage = builder.show();

        int dividerId = alertMessage.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = alertMessage.findViewById(dividerId);
        divider.setBackgroundColor(Color.GRAY);

    }

    /**
     * Drives the shared spinner. If show is true and nothing is visible, it builds and shows a new
     * dialog. If show is true and a dialog is visible, it only updates the message and both
     * progress values. If show is false, it dismisses a visible dialog and ignores the other
     * arguments. Example: (true, "Loading", 0) opens it, (true, "Saving", 40) changes the text and
     * sets progress 40, and (false, null, 0) closes it.
     */
    protected void showProgressDialog(boolean show, String message, int progress) {

        // All the work runs inside a try with an empty catch, so any exception from building,
        // showing, updating or dismissing is dropped and the caller never sees it.
        try {
            if (show) {
                // A dialog that was dismissed earlier also fails isShowing, so a new instance is
                // built rather than the old one being shown again.
                if (progressDialog == null
                        || progressDialog.isShowing() == false) {

                    progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                    SpannableString messageText = new SpannableString(message);
                    messageText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, messageText.length(), 0);


                    progressDialog.setMessage(messageText);
                    // Centres the dialog window vertically.
                    progressDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);

                    progressDialog.show();
                } else {
                    // The update path sets the plain string, so later messages carry no black
                    // span, unlike the first one.
                    progressDialog.setMessage(message);
                    progressDialog.setProgress(progress);
                    progressDialog.setSecondaryProgress(progress);

                }

            } else {

                // Dismisses only when a dialog is visible; hiding when there is no dialog does
                // nothing.
                if (progressDialog != null && progressDialog.isShowing() == true) {
                    progressDialog.dismiss();
                }

            }
        } catch (Exception Ex) {

        }
    }

    /**
     * Same layout and single Ok button as showMessageDialog. The spans attached to the title and
     * message are the bare colour value, not a ForegroundColorSpan.
     */
    protected void showPlainMessageDialog(String title, String message) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

        SpannableString messageText = new SpannableString(message);
        messageText.setSpan(Color.BLACK,0,messageText.length(),0);

        SpannableString titleText = new SpannableString(title);
        titleText.setSpan(Color.BLACK,0,titleText.length(),0);



        builder.setMessage(messageText)
                .setTitle(titleText)
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        Dialog alertMessage = builder.show();

        int dividerId = alertMessage.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = alertMessage.findViewById(dividerId);
        divider.setBackgroundColor(Color.GRAY);

    }

    /**
     * Follows the same show, update and dismiss rules as showProgressDialog, on the same field.
     * The only difference is the first message's span, which is the bare colour value instead of a
     * ForegroundColorSpan.
     */
    protected void showPlainProgressDialog(boolean show, String message, int progress) {

        try {

            if (show) {
                if (progressDialog == null
                        || progressDialog.isShowing() == false) {

                    progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                    SpannableString messageText = new SpannableString(message);
                    messageText.setSpan(Color.BLACK,0,messageText.length(),0);


                    progressDialog.setMessage(messageText);
                    progressDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);

                    progressDialog.show();
                } else {
                    progressDialog.setMessage(message);
                    progressDialog.setProgress(progress);
                    progressDialog.setSecondaryProgress(progress);

                }

            } else {

                if (progressDialog != null && progressDialog.isShowing() == true) {
                    progressDialog.dismiss();
                }

            }
        } catch (Exception Ex) {
        }
    }


    /**
     * Brands the action bar only when a standard colour is stored; otherwise the default bar,
     * title and icon stay. Color.parseColor throws IllegalArgumentException for strings it cannot
     * parse, such as anything other than "#RRGGBB", "#AARRGGBB" or a named colour.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if(AppPreferences.getStandardColour(this) != null){
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(AppPreferences.getStandardColour(this))));
            // The product name and large icon are applied only inside this branch, so they take
            // effect only when a colour is stored.
            setTitle(AppPreferences.getProductName(this));
            getActionBar().setIcon(new BitmapDrawable(getResources(),AppPreferences.getIconLarge(this)));
        }

    }

}
