/*
 * Placeholder Disposable holding no resources: dispose does nothing and isDisposed always returns
 * false.
 */
package com.evnovio.android.free.controller.service.rest;

import io.reactivex.disposables.Disposable;

public class SimpleDisposable implements Disposable {
    @Override
    public void dispose() {

    }

    @Override
    public boolean isDisposed() {
        return false;
    }
}
