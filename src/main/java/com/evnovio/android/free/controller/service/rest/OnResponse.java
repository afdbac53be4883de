/*
 * Single-method callback through which getRole hands back the roles text.
 */
package com.evnovio.android.free.controller.service.rest;

public interface OnResponse {
    void onResponse(String roles);
}
