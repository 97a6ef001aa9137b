/*
 * Opens a date dialog on today's date and passes the date the user sets to the ProfileAdapter
 * given at construction, if there is one.
 */
package de.priderio.app.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

import de.priderio.app.adapter.ProfileAdapter;

/**
 * DatePickerFragment
 *  Date dialog of the profile edit, hands the chosen birthday to the adapter.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private ProfileAdapter adapter;

	/**
	 * This constructor leaves adapter null, so a date set afterwards is dropped by the null check
	 * in onDateSet.
	 */
	public DatePickerFragment() {
	}

	public DatePickerFragment(ProfileAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// start with today
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// DatePickerDialog gives the month zero-based (January is 0), and it is passed on
		// unchanged.
		if (adapter != null)
			adapter.setDateString(year, monthOfYear, dayOfMonth);
	}
}
