/*
 * Opens MainActivity only after eight independent startup loads have each reported that they are
 * ready, whatever order they finish in. Each setter stores its flag and then re-runs tryToEnter,
 * so the last load to report true is the one that triggers entry. On entry it starts MainActivity,
 * runs the callback and finishes the hosting activity. The flags are AtomicBoolean, so the check
 * reads the latest value set by any caller.
 */
package com.evnovio.android.free.view.activities;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AppGatekeeper will make sure all the operations that must happen before
 * entering the app happen. All the operations are triggered at the same time
 * and the gatekeeper will trigger opening MainActivity only when it is safe.
 */
class AppGatekeeper {

    /**
     * Used as the Intent context and finished once entry happens.
     */
    private final Activity activity;
    /**
     * Runs after MainActivity has been started and before the host activity is finished.
     */
    private final OnFinishedCallback callback;
    private final AtomicBoolean institucionesLoaded;
    private final AtomicBoolean actionBarColorLoaded;
    private final AtomicBoolean divisionesLoaded;
    private final AtomicBoolean canPostPublicaciones;
    private final AtomicBoolean canPostEvents;
    private final AtomicBoolean bookmarksLoaded;
    private final AtomicBoolean userUpdated;
    private final AtomicBoolean rolesUsuarioLoaded;

    /**
     * Every flag starts false, so nothing opens until each load has reported.
     */
    public AppGatekeeper(Activity activity, OnFinishedCallback callback) {
        this.activity = activity;
        this.callback = callback;
        institucionesLoaded = new AtomicBoolean(false);
        actionBarColorLoaded = new AtomicBoolean(false);
        divisionesLoaded = new AtomicBoolean(false);
        canPostPublicaciones = new AtomicBoolean(false);
        canPostEvents = new AtomicBoolean(false);
        bookmarksLoaded = new AtomicBoolean(false);
        userUpdated = new AtomicBoolean(false);
        rolesUsuarioLoaded = new AtomicBoolean(false);
    }

    /**
     * Enters only when all eight flags are true. For example, with seven set and divisions still
     * false nothing happens; the later setDivisionesLoaded(true) re-runs this check and enters.
     * Passing false to any setter blocks entry again until that flag is set back to true.
     */
    private void tryToEnter(){
        if(institucionesLoaded.get() && actionBarColorLoaded.get() && userUpdated.get() &&
           divisionesLoaded.get() && bookmarksLoaded.get() && rolesUsuarioLoaded.get() &&
           canPostPublicaciones.get() && canPostEvents.get()) {
            Intent intent = new Intent().setClass(activity, MainActivity.class);
            activity.startActivity(intent);
            callback.finished();
            activity.finish();
        }
    }

    public void setInstitucionesLoaded(boolean b) {
        institucionesLoaded.set(b);
        tryToEnter();
    }

    public void setActionBarColorLoaded(boolean b) {
        actionBarColorLoaded.set(b);
        tryToEnter();
    }

    public void setDivisionesLoaded(boolean b) {
        divisionesLoaded.set(b);
        tryToEnter();
    }

    /**
     * Stores the publication-posting permission flag in canPostPublicaciones.
     */
    public void setCanPostLoaded(boolean b) {
        canPostPublicaciones.set(b);
        tryToEnter();
    }

    public void setBookmarksLoaded(boolean b) {
        bookmarksLoaded.set(b);
        tryToEnter();
    }

    public void setUserUpdated(boolean b) {
        userUpdated.set(b);
        tryToEnter();
    }

    public void setRolesUsuarioLoaded(boolean b) {
        rolesUsuarioLoaded.set(b);
        tryToEnter();
    }

    public void setCanPostEvents(boolean b) {
        canPostEvents.set(b);
        tryToEnter();
    }
}
