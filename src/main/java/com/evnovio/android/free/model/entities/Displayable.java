/*
 * Supplies a title, description and picture URL for showing an item.
 */
package com.evnovio.android.free.model.entities;

public interface Displayable {
    String getTitle();
    String getDescription();
    String getPictureUrl();
}
