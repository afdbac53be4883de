/*
 * Sorts absences newest first: each fecha is parsed with BlendedDateTime.parseDate and o2 is
 * compared against o1.
 */
package com.evnovio.android.free.utils;

import com.evnovio.android.free.model.entities.Inasistencia;

import java.util.Comparator;

public class AsistenciaComparator implements Comparator<Inasistencia> {

    @Override
    public int compare(Inasistencia o1, Inasistencia o2) {
        return BlendedDateTime.parseDate(o2.getFecha()).compareTo(BlendedDateTime.parseDate(o1.getFecha()));
    }
}
