package com.evnovio.android.free.utils;

import com.evnovio.android.free.model.entities.Calificacion;

import java.util.Comparator;

/**
 *  Aca el orden deberia ser en el sentido opuesto i.e. la calificacion mas nueva arriba
 */
public class CalificacionComparator implements Comparator<Calificacion> {
    @Override
    public int compare(Calificacion o1, Calificacion o2) {
        // Operands are swapped so the newest grade is first.
        return BlendedDateTime.parseDate(o2.getFecha()).compareTo(BlendedDateTime.parseDate(o1.getFecha()));
    }
}
