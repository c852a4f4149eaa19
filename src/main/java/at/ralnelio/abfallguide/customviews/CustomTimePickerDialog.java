package at.ralnelio.abfallguide.customviews;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * The time picker dialog the search form's time choice is built on.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

    public CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, is24HourView);
    }
}
