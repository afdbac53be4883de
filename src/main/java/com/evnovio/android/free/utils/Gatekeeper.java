package com.evnovio.android.free.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs a callback once every named lock has been unlocked. Locks are added before the work that
 * unlocks them starts; the callback runs when an unlock removes the last one.
 */
public class Gatekeeper {

    private final Runnable callback;
    private final Set<String> locks = new HashSet<>();

    public Gatekeeper(Runnable callback) {
        this.callback = callback;
    }

    public synchronized void addLock(String name) {
        locks.add(name);
    }

    public void unlock(String name) {
        boolean open;
        synchronized (this) {
            // remove is true only for a held lock, so an unknown or repeated unlock never fires
            // the callback.
            open = locks.remove(name) && locks.isEmpty();
        }
        if (open) {
            // Runs after leaving the monitor, so a slow callback does not block addLock or unlock.
            callback.run();
        }
    }
}
