/*
 * Drives a RecyclerView over a flat list of Item rows, where each row's type picks its look:
 * HEADER rows inflate a header layout showing the text, and all other types get an indented,
 * translucent TextView built in code. Tapping a CHILD row switches the shown institution when its
 * subType is "institucion", and otherwise opens a NewsFeedFragment for that id in
 * R.id.frame_newsfeed. Switching institutions starts four requests whose completions release named
 * locks on a Gatekeeper; its runnable relaunches MainActivity on a cleared task and finishes this
 * activity.
 */
package com.evnovio.android.free.view.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;
import com.evnovio.android.free.controller.service.rest.BlendedApiRequestHandler;
import com.evnovio.android.free.utils.Gatekeeper;
import com.evnovio.android.free.view.activities.BlendedActivity;
import com.evnovio.android.free.view.activities.MainActivity;
import com.evnovio.android.free.view.fragments.NewsFeedFragment;

import java.util.List;

public class ExpandableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SpinnerAdapter  {

    private BlendedActivity blendedActivity;
    private List<Item> data;

    /**
     * Row types stored in Item.type and returned by getItemViewType; onCreateViewHolder and
     * onBindViewHolder both switch on them.
     */
    public static final int HEADER = 0;
    public static final int CHILD = 1;

    public ExpandableListAdapter(BlendedActivity blendedActivity, List<Item> data) {
        this.blendedActivity = blendedActivity;
        this.data = data;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Paddings are given in dp and converted to pixels by density; at density 2.0 the left
        // padding is 22 × 2 = 44 px and top/bottom 5 × 2 = 10 px, with the int cast truncating
        // fractions.
        float dp = context.getResources().getDisplayMetrics().density;
        int subItemPaddingLeft = (int) (22 * dp);
        int subItemPaddingTopAndBottom = (int) (5 * dp);

        switch (viewType) {
            case HEADER: {
                LayoutInflater mInflater = (LayoutInflater) parent.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                // This case has no break, so if no inflater is available control falls through to
                // default and a plain TextView holder is returned instead.
                if (mInflater != null) {
                    View v = mInflater.inflate(R.layout.expandable_listview_header, parent, false);
                    return new ListHeaderViewHolder(v);
                }
            }
            default: {
                TextView itemTextView = new TextView(context);
                itemTextView.setPadding(subItemPaddingLeft, subItemPaddingTopAndBottom, 0, subItemPaddingTopAndBottom);
                // ARGB color: black at alpha 0x88, about 53% opacity.
                itemTextView.setTextColor(0x88000000);
                itemTextView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // An anonymous subclass because RecyclerView.ViewHolder is abstract;
                // onBindViewHolder later casts itemView back to TextView.
                return new RecyclerView.ViewHolder(itemTextView) { };
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Item item = data.get(position);
        int viewType = item.getType();
        switch (viewType) {
            case HEADER: {
                ListHeaderViewHolder itemController = (ListHeaderViewHolder) holder;
                itemController.refferalItem = item;
                itemController.header_title.setText(item.getText());
                break;
            }
            case CHILD: {
                TextView itemTextView = (TextView) holder.itemView;
                itemTextView.setText(data.get(position).getText());

                // The listener is reset on every bind, so a recycled TextView always acts on the
                // item now at its position; child rows must carry a subType, as set by the
                // four-argument Item constructor.
                itemTextView.setOnClickListener(view -> {
                    Bundle b = new Bundle();
                    if(item.getSubType().equals("institucion")){
                        refreshShownInstitution(item.getId());
                    }
                    else {
                        b.putString("division_id", item.getId());
                        b.putString("title", item.getText());
                        NewsFeedFragment newsfeedFragment = new NewsFeedFragment();
                        newsfeedFragment.setArguments(b);
                        blendedActivity.replaceFragment(R.id.frame_newsfeed, newsfeedFragment, "NewsFeedFragment");
                    }
                });
            }
        }
    }

    private void refreshShownInstitution(String institutionId){
        // Indeterminate and not cancelable, so the user stays on this dialog until the restart
        // runnable dismisses it.
        final ProgressDialog progress = ProgressDialog.show(blendedActivity, "Alternando institución", "Cargando...", true, false, null);

        // The runnable restarts MainActivity with CLEAR_TOP and NEW_TASK, fades between screens,
        // finishes the current activity and closes the dialog.
        Gatekeeper gatekeeper = new Gatekeeper(() -> {
            Intent intent = new Intent(blendedActivity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            blendedActivity.startActivity(intent);
            blendedActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            blendedActivity.finish();
            progress.dismiss();
        });
        // One lock per request below; each request's completion callback unlocks the lock with the
        // same name, so these names and the unlock calls must match.
        gatekeeper.addLock("configuration");
        gatekeeper.addLock("institution");
        gatekeeper.addLock("canPost");
        gatekeeper.addLock("canPostEvent");

        // The four requests start together; the item's id string is parsed here first, so a
        // non-numeric id throws NumberFormatException before any request is sent.
        BlendedApiRequestHandler.getConfiguraciones(blendedActivity, Integer.parseInt(institutionId), () -> gatekeeper.unlock("configuration"));
        BlendedApiRequestHandler.getInstitucion(blendedActivity, Integer.parseInt(institutionId), () -> gatekeeper.unlock("institution"));
        BlendedApiRequestHandler.getCanPost(blendedActivity, Integer.parseInt(institutionId), () -> gatekeeper.unlock("canPost"));

        String user_id = BlendedApplication.getCurrentUser().getId();
        BlendedApiRequestHandler.getCanPostEvent(blendedActivity, Integer.parseInt(institutionId), Integer.parseInt(user_id), () -> gatekeeper.unlock("canPostEvent"));
    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position).type;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Row model: type selects HEADER or CHILD, text is displayed, and id together with subType
     * decide what a child tap does.
     */
    public static class Item {
        private int type;
        private String text;
        private String id;
        private String subType;

        public Item() {
        }

        public Item(int type, String text) {
            this.type = type;
            this.text = text;
        }

        public Item(int type, String subType, String text, String id) {
            this.type = type;
            this.subType = subType;
            this.text = text;
            this.id = id;
        }

        /**
         * Never returns null: an Item built without an id yields an empty string.
         */
        String getId() {
            if (id != null) {
                return id;
            } else
                return "";
        }

        int getType() {
            return type;
        }

        String getText() {
            return text;
        }

        String getSubType() {
            return subType;
        }
    }

    private static class ListHeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView header_title;
        public ImageView btn_expand_toggle;
        Item refferalItem;

        ListHeaderViewHolder(View view) {
            super(view);
            header_title = view.findViewById(R.id.header_title);
        }
    }

    @Override
    public View getView(int pos, View child, ViewGroup parent) { return null; }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) { }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) { }

    @Override
    public int getViewTypeCount() {
        return 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
