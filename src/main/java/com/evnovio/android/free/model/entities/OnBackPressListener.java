package com.evnovio.android.free.model.entities;

/**
 * Interfaz utilizada para implementar en Fragments cuando estos deban interceptar la acción de pulsar
 * el botón de Atrás.
 */
public interface OnBackPressListener {

    /**
     * Si se devuelve true el fragment se considera que ha gestionado por si mismo la acción
     * de pulsar el botón de Atrás
     * @return true si ya se ha gestionado de momento la acción de back
     */
    boolean onBackPressed();
}
