package com.evnovio.android.free.view;

/**
 * The app's request options type, which GlideRequests keeps as its default options. Written by
 * hand in the form of Glide's generated API, since the build does not run Glide's annotation
 * processor.
 */
public final class GlideOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {
}
