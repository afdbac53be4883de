package com.evnovio.android.free.view.activities;

/**
 * Signals that a step of the start-up work has finished.
 */
interface OnFinishedCallback {
    /**
     * Called once the step is done. It carries no result.
     */
    void finished();
}
