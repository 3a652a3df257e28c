package app.torlezo.fragments;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Time picker whose minutes step in minuteInterval. Minute values inside the picker are step
 * indices, not minutes.
 */
public class MinuteIntervalTimePickerDialog extends TimePickerDialog {
 
    private final TimePickerDialog.OnTimeSetListener timeSetListener;
 
    private int minuteInterval = 5;
 
    private TimePicker timePicker;
    private boolean fullPickerSupported = true;
    private boolean limitToTwelveHours;

    public MinuteIntervalTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener timeSetListener,
        int hourOfDay, int minuteOfHour, boolean is24HourView, int minuteInterval, String title, boolean limitToTwelveHours) {
                
        // The start minute is turned into a step index, e.g. 37 with interval 5 gives 7.
        // minuteInterval must not be 0.
        super(context, timeSetListener, hourOfDay, minuteOfHour / minuteInterval, is24HourView);
        
        this.timeSetListener = timeSetListener;
        this.minuteInterval = minuteInterval;
        this.limitToTwelveHours = limitToTwelveHours;

        setTitle(title);
    }
 
    @Override
    protected void onStop() {        
        // Intentionally left empty; super is not called.
    }
    
    @Override
    public void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	
         try {
             // Look up the internal time picker id
             Class<?> classForID = Class.forName("com.android.internal.R$id");
             Field timePickerField = classForID.getField("timePicker");
             timePicker = (TimePicker) findViewById(timePickerField.getInt(null));
             
             // Get the hour and minute picker handle
             Field hourField = classForID.getField("hour");
             Field minuteField = classForID.getField("minute");
             
             NumberPicker minutePicker = (NumberPicker) timePicker.findViewById(minuteField.getInt(null));
             NumberPicker hourPicker = (NumberPicker) timePicker.findViewById(hourField.getInt(null));
            
             // If the android version doesn't implement a full time picker, then fall back to
             // the limited picker.
             if (hourPicker == null) {
            	 fullPickerSupported = false;
             } else {
            	 // Limit the hour picker to 12 hours when requested
            	 hourPicker.setMinValue(0);
            	 if (limitToTwelveHours) {
            		 hourPicker.setMaxValue(12);
            	 }
             }
                                     
             if (minutePicker == null) {
            	 fullPickerSupported = false;
            	 // Without a separate minute picker the stored index is turned back into real
            	 // minutes, and onClick rounds it.
            	 timePicker.setCurrentMinute(timePicker.getCurrentMinute() * minuteInterval);
             } else {
            	// Minute range is zero based
                minutePicker.setMinValue(0);
                
                // Change the interval of the minute picker from 0-59 to every x minutes            
                minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                                 
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    }
                         
                });
                 
                // Step indices run 0..(60/interval)-1, e.g. 0..11 for 5. The labels below must
                // have the same count.
                minutePicker.setMaxValue((60 / minuteInterval) - 1);
                
                List<String> displayedValues = new ArrayList<String>();
                
                for (int i = 0; i < 60; i += minuteInterval)
                    displayedValues.add(String.format("%02d", i));
                
                minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
            }
            
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {              
  	          public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
  	          }
  	      });
  	                      
         
         }catch (Exception e) {
             e.printStackTrace();
             // Fall back to the limited picker; the stored index is turned back into real minutes.
             if (fullPickerSupported && timePicker != null) {
                 fullPickerSupported = false;
                 timePicker.setCurrentMinute(timePicker.getCurrentMinute() * minuteInterval);
             }
         }

    }
 
    @Override
    public void onClick(DialogInterface dialog, int which) {        
        if (which == DialogInterface.BUTTON_POSITIVE && timeSetListener != null && timePicker != null) {
            timePicker.clearFocus();
            
            int hourOfDay = timePicker.getCurrentHour();
            
            // The limited picker is capped at 12 in twelve-hour mode.
            if (!fullPickerSupported && limitToTwelveHours && hourOfDay > 12) {
            	hourOfDay = 12;
            }
            
            int minute = 0;
            
            if (fullPickerSupported) {
            	// Don't round
            	minute = timePicker.getCurrentMinute() * minuteInterval;
            }
            else {
            	// Round off to nearest multiple
            	minute = Math.round((float) timePicker.getCurrentMinute() / minuteInterval) * minuteInterval;
            }
            
            
            
            // Ensure that out of bounds minutes are rounded nicely without being impossible.
            if (!fullPickerSupported && minute == 60) {
            	if (limitToTwelveHours && hourOfDay == 12) {
            		// 12 o'clock entered; cap the minutes instead of rolling over the hour
            		minute = 45;
            	}
            	else {
                	minute = 0;
            		hourOfDay++;
            	}
            }
            
            timeSetListener.onTimeSet(timePicker, hourOfDay, minute);
        }
    }

}
