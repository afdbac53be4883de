package com.evnovio.android.free.model.entities;

import org.json.JSONObject;

/**
 * A user that can be picked as a recipient of a broadcast message. Equal by user id, so a user
 * found again by a new search matches the one already selected.
 */
public class SelectionUser extends User {

    private boolean isSelected;

    public SelectionUser() {
        super();
    }

    public SelectionUser(JSONObject payload) {
        super(payload);
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public boolean equals(Object o) {
        // Only the user id counts, and isSelected plays no part. A user with a null id equals
        // nothing.
        return o instanceof SelectionUser && getId() != null && getId().equals(((SelectionUser) o).getId());
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0; users with equal ids get equal hashes.
        return getId() == null ? 0 : getId().hashCode();
    }
}
