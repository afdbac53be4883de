package com.evnovio.android.free.view.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A text view that carries the link it stands for; whoever handles the click opens it.
 */
public class LinkTextView extends AppCompatTextView {

    /**
     * Null until set; this view neither shows nor opens it.
     */
    private String asociatedLink;

    public LinkTextView(Context context) {
        super(context);
    }

    /**
     * The constructor layout inflation uses.
     */
    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getAsociatedLink() {
        return asociatedLink;
    }

    public void setAsociatedLink(String asociatedLink) {
        this.asociatedLink = asociatedLink;
    }
}
