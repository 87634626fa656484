/*
 * Wraps an AlertDialog around date and time pickers taken from a layout. It is constructed with a
 * start calendar, then setup builds the dialog and fills the pickers, and then open shows it.
 * setup must run before open and before any getter, because the dialog and pickers are null until
 * then. The getters read the pickers directly, and the time getters fall back to fixed values when
 * the layout has no time picker.
 */
package com.tornelix.gw.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.tornelix.companycar.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Dialog with a plain DatePicker (R.id.datePicker) and, when the layout has one, a TimePicker
 * (R.id.timePicker), opened at the given calendar. R.layout.date_dialog holds both (ride pickup
 * date and time), R.layout.card_expired_dialog only the date (card expiry, of which the month and
 * year are read). The OK and Cancel buttons call the listener with BUTTON_POSITIVE and
 * BUTTON_NEGATIVE. The values stay readable after the dialog is closed.
 */
public class DateTimePickerDialog {

    private final Context context;
    private final GregorianCalendar initial;
    private AlertDialog dialog;
    private DatePicker datePicker;
    private TimePicker timePicker;

    public DateTimePickerDialog(Context context, GregorianCalendar initial) {
        this.context = context;
        // A null start falls back to a new GregorianCalendar, that is, the current time.
        this.initial = initial != null ? initial : new GregorianCalendar();
    }

    /**
     * Builds the dialog from the layout; the buttons report to listener.
     */
    public void setup(int layoutId, DialogInterface.OnClickListener listener) {
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        // findViewById gives null when the layout has no time picker, as with card_expired_dialog,
        // so every time getter checks for that.
        timePicker = (TimePicker) view.findViewById(R.id.timePicker);

        // Calendar.MONTH is 0-based, the same base DatePicker uses, so no shift is needed here;
        // getMonth adds the 1 on the way out.
        datePicker.updateDate(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH),
                initial.get(Calendar.DAY_OF_MONTH));
        if (timePicker != null) {
            timePicker.setIs24HourView(false);
            // setHour and setMinute take the 24-hour value even though the picker shows AM/PM.
            timePicker.setHour(initial.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(initial.get(Calendar.MINUTE));
        }

        // Both buttons share one listener, which tells them apart by its which argument.
        dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(R.string.dialog_ok, listener)
                .setNegativeButton(R.string.dialog_cancel, listener)
                .create();
    }

    public void open() {
        dialog.show();
    }

    public void close() {
        // Does nothing before setup has built the dialog or when it is already hidden.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public int getYear() {
        return datePicker.getYear();
    }

    /** 1 for January to 12 for December. */
    public int getMonth() {
        return datePicker.getMonth() + 1;
    }

    public int getDay() {
        return datePicker.getDayOfMonth();
    }

    /** Hour on the 12-hour clock, 1 to 12; see getAmPm. */
    public int getHour() {
        // Example: hour 0 (midnight) becomes 12, 13 becomes 1, and 12 stays 12; without a time
        // picker the 0 fallback also yields 12.
        int hour = timePicker != null ? timePicker.getHour() % 12 : 0;
        return hour == 0 ? 12 : hour;
    }

    public int getMinute() {
        return timePicker != null ? timePicker.getMinute() : 0;
    }

    /** 0 for AM, 1 for PM. */
    public Integer getAmPm() {
        // A boxed Integer; without a time picker it is always 0.
        return (timePicker != null && timePicker.getHour() >= 12) ? 1 : 0;
    }

}
