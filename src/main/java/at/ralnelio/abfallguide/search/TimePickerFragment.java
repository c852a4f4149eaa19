/*
 * Dialog that lets the user pick a time of day for a given date and reports the combined Date to a
 * Listener. newInstance stores the date in the fragment arguments and keeps the listener in a
 * plain field. Because that field does not survive recreation, onTimeSet falls back to the
 * fragment in R.id.fragment_container. Pressing back in the dialog reopens a DatePickerFragment
 * for the same date and dismisses this one.
 */
package at.ralnelio.abfallguide.search;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.TimePicker;

import at.ralnelio.abfallguide.R;
import at.ralnelio.abfallguide.customviews.CustomTimePickerDialog;

import java.util.Calendar;
import java.util.Date;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private static final String TAG = TimePickerFragment.class.getSimpleName();

    private Listener mListener;
    private int mHour;
    private int mMinute;


    public static TimePickerFragment newInstance(Date date, Listener listener) {
        // save date to fragment args
        TimePickerFragment fragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putSerializable("date", date);
        fragment.setArguments(args);

        // set listener
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // default value is the current date and time.
        Date defaultDate = new Date();
        // The argument date seeds the picker only on first creation. When restoring, defaultDate
        // stays at the current time, which also feeds the title.
        if (savedInstanceState == null) {
            defaultDate = (Date) getArguments().getSerializable("date");
        }

        // get current hour and minute from the given date
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(defaultDate);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // create a new instance of TimePickerDialog and return it
        MyTimePickerDialog timePickerDialog = new MyTimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        // The title shows the date with abbreviated weekday and month plus the year.
        timePickerDialog.setTitle(DateUtils.formatDateTime(getActivity(), defaultDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH));
        // Forwards the click to TimePickerDialog.onClick, which delivers the chosen time to
        // onTimeSet.
        timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Fertig", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((TimePickerDialog)dialog).onClick(dialog, which);
            }
        });
        return timePickerDialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        this.mHour = hourOfDay;
        this.mMinute = minute;

        // get current time and replace date
        Date date = (Date) getArguments().getSerializable("date");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, mHour);
        calendar.set(Calendar.MINUTE, mMinute);

        Log.d(TAG, "Selected date/time " + calendar.toString());

        // return selected date to caller; after a recreation that is the form now on screen
        if (mListener == null) {
            // Throws ClassCastException if the fragment in that container is not a Listener.
            mListener = (Listener) getFragmentManager().findFragmentById(R.id.fragment_container);
        }
        mListener.onDateTimePicked(calendar.getTime());
    }

    private void showDatePicker() {

        // Hands on the same argument date and listener, so picking a date there continues the same
        // flow.
        DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(
                (Date) getArguments().getSerializable("date"),
                mListener
        );
        datePickerFragment.show(getFragmentManager(), "datepicker");
    }

    public interface Listener {
        void onDateTimePicked(Date date);
    }

    public class MyTimePickerDialog extends CustomTimePickerDialog {

        public MyTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
        }

        @Override
        public void onBackPressed() {
            // Back steps to the date picker instead of only cancelling the dialog.
            showDatePicker();
            dismiss();
        }
    }
}
