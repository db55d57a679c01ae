/*
 * Binds a list of custom sites, each either blocked or whitelisted, to list rows, and handles
 * removing and adding sites. The adapter keeps the caller's ArrayList as its backing store and
 * answers getCount and getItem from it, so edits made here are visible to anyone holding the same
 * list. Each row's delete button carries its CustomWebsite as a tag. A tap opens a confirmation
 * dialog, and confirming removes the site, reports the edit through ChangeListener and refreshes
 * the list. While the filter state is locked, delete buttons are hidden and taps on them do
 * nothing.
 */
package com.drariren.pornblocker.customfilter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.drariren.pornblocker.PreferenceHelper;
import com.drariren.pornblocker.R;

import java.util.ArrayList;
import java.util.Comparator;

public class CustomAdapter extends ArrayAdapter<CustomWebsite> implements View.OnClickListener{

    /**
     * Stored by reference as passed in, so the host activity reads and mutates this same list.
     */
    private ArrayList<CustomWebsite> dataSet;
    private Context context;
    /**
     * Stops a second delete dialog from opening while one is already shown, for example after a
     * quick double tap.
     */
    boolean showingDeleteAlert = false;
    private final ChangeListener changeListener;


    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        TextView website;
        TextView status;
        ImageView favicon;
        ImageView delete;
        LinearLayout container;
    }

    public CustomAdapter(Context context, ArrayList<CustomWebsite> data, ChangeListener changeListener) {
        // The base class is given no list, which is why getItem and getCount are overridden to
        // read dataSet.
        super(context, R.layout.activity_custom_filters_item);
        this.context = context;
        this.dataSet = data;
        this.changeListener = changeListener;
    }
    @Override
    public void onClick(View v) {

        int viewId = v.getId();
        // getView puts the row's CustomWebsite in the delete button's tag, so the tag names the
        // site to delete.
        final CustomWebsite cw = (CustomWebsite)v.getTag();

        if (viewId == R.id.delete_website_id) {
            // Lock state is read again when the button is tapped, not only when the row was drawn.
            if (PreferenceHelper.GetState(context).isLocked()){
                return;
            }
            if (showingDeleteAlert){
                return;
            }
            showingDeleteAlert = true;
            new AlertDialog.Builder(context)
                    .setTitle(String.format("Delete %s", cw.getSite()))
                    .setMessage(String.format("Are you sure you'd like to delete %s?", cw.getSite()))
                    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Matches by site text rather than object identity and stops at the
                            // first match, so with duplicate entries only one is removed. If
                            // nothing matches, the list and the change flag are left untouched.
                            for (int i = 0; i < dataSet.size(); i++){
                                if (dataSet.get(i).getSite().equals(cw.getSite())){
                                    dataSet.remove(i);
                                    changeListener.setChangeMade();
                                    notifyDataSetChanged();
                                    break;
                                }
                            }
                            dialog.dismiss();
                            showingDeleteAlert = false;
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showingDeleteAlert = false;

                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        // Also runs when the dialog closes without a button, for example via back,
                        // so the guard is cleared however the dialog closes.
                        public void onDismiss(DialogInterface dialog) {
                            showingDeleteAlert = false;
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Appends the site and, on API 24 and later only, re-sorts the whole list by String.compareTo,
     * which is case-sensitive: "Zoo.com" sorts before "apple.com". On older versions the new site
     * stays at the end.
     */
    public void addItem(CustomWebsite customWebsite){
        dataSet.add(customWebsite);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dataSet.sort(new Comparator<CustomWebsite>() {
                @Override
                public int compare(CustomWebsite o, CustomWebsite t1) {
                    return o.getSite().compareTo(t1.getSite());
                }
            });
        }
        changeListener.setChangeMade();
        notifyDataSetChanged();
    }

    @Override
    public CustomWebsite getItem(int position) {
        return dataSet.get(position);
    }

    @Override
    public int getCount() {
        return dataSet.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CustomWebsite cw = getItem(position);

        ViewHolder viewHolder;

        // Only a fresh row is inflated and has its views looked up; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.activity_custom_filters_item, parent, false);
            viewHolder.website = convertView.findViewById(R.id.website_id);
            viewHolder.status = convertView.findViewById(R.id.status_id);
            viewHolder.favicon = convertView.findViewById(R.id.favicon_id);
            viewHolder.container = convertView.findViewById(R.id.custom_site_container);
            viewHolder.delete = convertView.findViewById(R.id.delete_website_id);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // recycled rows must point the delete button at the current item
        viewHolder.delete.setTag(cw);

        // INVISIBLE keeps the button's space, so the row layout does not shift between locked and
        // unlocked states. The click listener is only attached when unlocked.
        if (PreferenceHelper.GetState(context).isLocked()) {
            viewHolder.delete.setEnabled(false);
            viewHolder.delete.setVisibility(View.INVISIBLE);
        }else {
            viewHolder.delete.setVisibility(View.VISIBLE);
            viewHolder.delete.setEnabled(true);
            viewHolder.delete.setOnClickListener(this);
        }

        viewHolder.website.setText(cw.getSite());
        Glide.with(context).load(String.format("https://%s/favicon.ico", viewHolder.website.getText())).into(viewHolder.favicon);
        // Any status other than the Blocked constant is shown as whitelisted. The colors are
        // static values filled in by CustomizeFilterActivity.onCreate.
        if (cw.getStatus().equals(CustomizeFilterActivity.Blocked)){
            viewHolder.status.setText(context.getString(R.string.blocked));
            viewHolder.container.setBackgroundColor(CustomizeFilterActivity.BlockedColor);
        }else{
            viewHolder.status.setText(context.getString(R.string.whitelisted_allowed));
            viewHolder.container.setBackgroundColor(CustomizeFilterActivity.WhiteListedColor);
        }
        return convertView;
    }
}
