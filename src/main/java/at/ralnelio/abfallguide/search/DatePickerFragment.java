/*
 * Date step of a two-step date and time picker. newInstance stores the initial date in the
 * arguments and the listener in a field. onCreateDialog opens a calendar-style picker on that
 * date. Pressing "Weiter" records the picked day and opens TimePickerFragment with that day and
 * the initial date's time of day.
 */
package at.ralnelio.abfallguide.search;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment
        extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    /**
     * Filled by onDateSet and read by the positive button right after it.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private TimePickerFragment.Listener mListener;

    public static DatePickerFragment newInstance(Date initialDate, TimePickerFragment.Listener listener) {
        DatePickerFragment frag = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putSerializable("initialDate", initialDate);
        frag.setArguments(args);
        frag.mListener = listener;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();

        Date d;
        // A recreated dialog starts at today rather than at the initial date.
        if (savedInstanceState == null) {
            d = (Date) getArguments().getSerializable("initialDate");
        } else {
            d = new Date();
        }
        c.setTime(d);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog picker = new DatePickerDialog(
                getActivity(),
                DatePickerFragment.this,
                year,
                month,
                day);
        picker.getDatePicker().setCalendarViewShown(true);
        picker.getDatePicker().setSpinnersShown(false);
        picker.updateDate(year, month, day);
        picker.setTitle("Datum");
        picker.setButton(Dialog.BUTTON_POSITIVE, "Weiter", new DialogInterface.OnClickListener() {
            // The dialog's own onClick runs first because for the positive button DatePickerDialog
            // then reports the date to onDateSet, filling mYear, mMonth and mDay before they are
            // read.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((DatePickerDialog) dialog).onClick(dialog, which);
                Date d = (Date) getArguments().getSerializable("initialDate");
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                // Only year, month and day are replaced, so the initial time of day is kept:
                // initial 3 March 14:30, picked 5 April, gives 5 April 14:30.
                c.set(mYear, mMonth, mDay);
                TimePickerFragment.newInstance(c.getTime(), mListener)
                        .show(getFragmentManager(), "timepicker");
            }
        });
        return picker;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Month is zero-based as in Calendar, which matches its use in c.set above.
        mYear = year;
        mMonth = month;
        mDay = day;
    }
}
