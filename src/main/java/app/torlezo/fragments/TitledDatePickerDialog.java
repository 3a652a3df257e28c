/*
 * Date picker dialog taking day, month and year in that order, plus a title.
 */
package app.torlezo.fragments;

import android.app.DatePickerDialog;
import android.content.Context;

public class TitledDatePickerDialog extends DatePickerDialog {
 
    private final DatePickerDialog.OnDateSetListener dateSetListener;

    public TitledDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener listener,
        int dayOfMonth, int monthOfYear, int year, String title) {
                
        // The values are reordered into the superclass's year, month, day order.
        super(context, listener, year, monthOfYear, dayOfMonth);
        
        dateSetListener = listener;
        setTitle(title);
    }
 
}
