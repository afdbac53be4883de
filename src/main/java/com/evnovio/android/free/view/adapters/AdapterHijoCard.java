/*
 * Fills a list view with one row per User, showing the user's full name and profile picture.
 * getView inflates a new row or reuses the recycled one. A ViewHolder stored as the view's tag
 * avoids repeated child lookups. The row is then filled from the user at that position, and users
 * without a picture URL get a bundled default image.
 */
package com.evnovio.android.free.view.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.model.entities.ProfilePicture;
import com.evnovio.android.free.model.entities.User;
import com.evnovio.android.free.utils.FrescoImageController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class AdapterHijoCard extends BlendedAdapter {

    private List<User> items;

    /**
     * The context is not stored, because rows are inflated from the parent's context. The list is
     * kept by reference, so later changes to it appear once the list view refreshes.
     */
    public AdapterHijoCard(Context context, List<User> users) {
        super();
        setItems(users);
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private List<User> getItems() {
        return this.items;
    }

    private void setItems(List<User> items) {
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View itemViewLayout = null;
        // A null convertView means there is no row to recycle. The ViewHolder constructor tags the
        // new view, and the else branch relies on that tag to read the holder back.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            itemViewLayout = inflater.inflate(R.layout.adapter_hijo_item, parent, false);
            holder = new ViewHolder(itemViewLayout);
        } else {
            itemViewLayout = convertView;
            holder = (ViewHolder) itemViewLayout.getTag();
        }

        User user = (User) getItem(position);
        if (user != null) {
            // The name line is only written when a first name exists, and it joins first and last
            // name with a single space.
            if (user.getNombre() != null) {
                String nombreYApellido = user.getNombre() + " " + user.getApellido();
                holder.tvHijoNombre.setText(nombreYApellido);
            }

            ProfilePicture profilePicture = user.getProfilePicture();

            // No picture, or one without a file URL, shows the fallback image.
            if (profilePicture != null && profilePicture.getFileUrl() != null) {
                FrescoImageController.displayProfilePicture(user.getProfilePicture().getFileUrl(), holder.ivProfileHijo);

            } else {
                // Fallback image given by its drawable resource id
                holder.ivProfileHijo.setImageURI(Uri.parse("res:///" + R.drawable.alumnodefault));
            }
        }
        return itemViewLayout;
    }


    /**
     * Looks up the name and picture views once per inflated row, then attaches itself to that row
     * as its tag.
     */
    static class ViewHolder {

        final TextView tvHijoNombre;
        final SimpleDraweeView ivProfileHijo;

        ViewHolder(View rootView) {
            this.tvHijoNombre = rootView.findViewById(R.id.register_hijo_name_tv);
            this.ivProfileHijo = rootView.findViewById(R.id.register_hijo_photo_iv);
            rootView.setTag(this);

        }
    }
}
