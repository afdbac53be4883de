/*
 * Replacement, in this project, of SlideDateTimeListener from the jjobes SlideDateTimePicker library, which no
 * registry here serves. Only the member the app overrides (EventoFragment): the chosen date and time.
 */
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {

    public abstract void onDateTimeSet(Date date);
}
