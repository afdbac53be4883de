/*
 * Replacement, in this project, of SlideDateTimePicker from the jjobes SlideDateTimePicker library, which no
 * registry here serves. Only the members the app calls (EventoFragment): a Builder on the support FragmentManager
 * with a listener, an initial date and the 24-hour setting, and show(). It asks for the date with the framework's
 * DatePickerDialog, then for the time with its TimePickerDialog, and hands the chosen Date to the listener.
 */
package com.github.jjobes.slidedatetimepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import java.util.Calendar;
import java.util.Date;

public class SlideDateTimePicker {

    private static final String TAG = "SlideDateTimePicker";

    private final FragmentManager fragmentManager;
    private final SlideDateTimeListener listener;
    private final Date initialDate;
    private final boolean is24HourTime;

    private SlideDateTimePicker(Builder builder) {
        this.fragmentManager = builder.fragmentManager;
        this.listener = builder.listener;
        this.initialDate = builder.initialDate != null ? builder.initialDate : new Date();
        this.is24HourTime = builder.is24HourTime;
    }

    /** Opens the date step; the time step follows once a date is chosen. */
    public void show() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(initialDate);
        StepDialogFragment.newStep(false, calendar, listener, is24HourTime).show(fragmentManager, TAG);
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        private SlideDateTimeListener listener;
        private Date initialDate;
        private boolean is24HourTime;

        public Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setListener(SlideDateTimeListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            this.initialDate = initialDate;
            return this;
        }

        public Builder setIs24HourTime(boolean is24HourTime) {
            this.is24HourTime = is24HourTime;
            return this;
        }

        public SlideDateTimePicker build() {
            return new SlideDateTimePicker(this);
        }
    }

    /**
     * One step of the picker: the date dialog, or (timeStep) the time dialog for the date already chosen.
     * The listener lives only in memory, so a step re-created by the system (e.g. after a rotation) closes itself.
     */
    public static class StepDialogFragment extends DialogFragment {
        private boolean timeStep;
        private Calendar calendar;
        private SlideDateTimeListener listener;
        private boolean is24HourTime;

        static StepDialogFragment newStep(boolean timeStep, Calendar calendar, SlideDateTimeListener listener,
                                          boolean is24HourTime) {
            StepDialogFragment step = new StepDialogFragment();
            step.timeStep = timeStep;
            step.calendar = calendar;
            step.listener = listener;
            step.is24HourTime = is24HourTime;
            return step;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (calendar == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (timeStep) {
                return new TimePickerDialog(getActivity(), (view, hourOfDay, minute) -> {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    if (listener != null) {
                        listener.onDateTimeSet(calendar.getTime());
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), is24HourTime);
            }
            return new DatePickerDialog(getActivity(), (view, year, month, dayOfMonth) -> {
                calendar.set(year, month, dayOfMonth);
                if (getFragmentManager() != null) {
                    newStep(true, calendar, listener, is24HourTime).show(getFragmentManager(), TAG);
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
    }
}
