package com.evnovio.android.free.view.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * A spinner for picking several entries, declared by the event form.
 */
public class MultiSelectSpinner extends AppCompatSpinner {

    /**
     * There is only the XML constructor, so the spinner is created from layouts.
     */
    public MultiSelectSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
