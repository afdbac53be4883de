package com.evnovio.android.free.view.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * A spinner whose choice is a set of entries; its listener gets one flag per entry.
 */
public class MultiSpinner extends AppCompatSpinner {

    public interface MultiSpinnerListener {
        /**
         * @param selected selected[i] is true when entry i is chosen
         */
        void onItemsSelected(boolean[] selected);
    }

    /**
     * The constructor used when the spinner is inflated from layout XML; there is no code-only
     * constructor.
     */
    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
