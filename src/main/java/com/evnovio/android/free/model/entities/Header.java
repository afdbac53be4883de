package com.evnovio.android.free.model.entities;

/**
 * Section title row of the search results; it only carries its title.
 */
public class Header implements Displayable {

    private final String title;

    public Header(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getPictureUrl() {
        // null, not "", marks that a header has no picture, so callers must accept null.
        return null;
    }
}
