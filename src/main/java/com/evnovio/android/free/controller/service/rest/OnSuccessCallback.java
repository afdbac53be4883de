/*
 * No-argument callback that request methods run once their work finishes.
 */
package com.evnovio.android.free.controller.service.rest;

public interface OnSuccessCallback {
    void execute();
}
