/*
 * Screen for viewing and editing the custom list of blocked and allowed sites, kept in a remote
 * copy that two background tasks load and save. onCreate starts a load, and the result is wrapped
 * in a CustomAdapter that shares the same ArrayList, so row taps, additions and deletions all edit
 * one list. Edits set changeMade, and the back press drives saving: it starts the upload, whose
 * result sets changeSaved and re-enters onBackPressed, which then shows a caching notice before
 * leaving. The pull-to-refresh spinner doubles as a busy flag: while a task runs, back presses and
 * the add button do nothing.
 */
package com.drariren.pornblocker.customfilter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drariren.pornblocker.PreferenceHelper;
import com.drariren.pornblocker.R;
import com.drariren.pornblocker.services.PornBlockerServiceManager;
import com.drariren.sms.model.FilterCustomizations;
import com.drariren.sms.model.FilterCustomizationsDomainsItem;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

public class CustomizeFilterActivity extends AppCompatActivity implements View.OnClickListener, ChangeListener {

    /**
     * Set by any edit; cleared once a save attempt finishes, whether it succeeded or not.
     */
    private boolean changeMade = false;
    /**
     * True only between a successful save and the next back press, which consumes it to show the
     * caching notice.
     */
    private boolean changeSaved = false;
    private CustomAdapter adapter;
    private ArrayList<CustomWebsite> dataSet;
    /**
     * Status strings stored in CustomWebsite and passed to the backend as they are in saveData.
     */
    public static final String Whitelisted = "whitelisted";
    public static final String Blocked = "blocked";
    /**
     * Static so that CustomAdapter can read them. They hold 0 until onCreate resolves them from
     * resources.
     */
    public static int WhiteListedColor;
    public static int BlockedColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize_filter);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle("Customize Filter");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        WhiteListedColor = ContextCompat.getColor(this, R.color.colorPrimary);
        BlockedColor = ContextCompat.getColor(this, R.color.colorError);
        findViewById(R.id.add_new_site_id).setOnClickListener(this);

        loadData();
    }

    private void saveData(){

        final SwipeRefreshLayout pullToRefresh = findViewById(R.id.swipe_refresh_id);
        // Showing the spinner marks the screen busy, since onBackPressed and onClick test
        // isRefreshing before doing anything.
        pullToRefresh.setEnabled(true);
        pullToRefresh.setRefreshing(true);

        final FilterCustomizations fc = new FilterCustomizations();
        // Each CustomWebsite becomes one domain item with its site and status, in list order; an
        // empty list sends an empty domain list.
        ArrayList<FilterCustomizationsDomainsItem> list = new ArrayList<>(dataSet.size());
        for (CustomWebsite cw : dataSet){
            FilterCustomizationsDomainsItem item = new FilterCustomizationsDomainsItem();
            item.setDomain(cw.getSite());
            item.setStatus(cw.getStatus());
            list.add(item);
        }
        fc.setDomains(list);

        UpdateFilterCustomizationsTask task = new UpdateFilterCustomizationsTask(fc){
            @Override
            public void onPostExecute(Boolean success) {
                // The spinner must stop before onBackPressed is called below; otherwise its busy
                // check would return early and the screen would stay open.
                pullToRefresh.setEnabled(false);
                pullToRefresh.setRefreshing(false);
                // Cleared even on failure, so a later back press with no new edits leaves without
                // trying the save again.
                changeMade = false;
                if (success){
                    changeSaved = true;
                    // With changeSaved now true, this re-entry shows the DNS caching notice
                    // instead of saving again.
                    onBackPressed();
                }else{
                    changeSaved = false;
                    Toast.makeText(CustomizeFilterActivity.this, "Failed to save...", Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.execute();

    }
    private void loadData(){

        final SwipeRefreshLayout pullToRefresh = findViewById(R.id.swipe_refresh_id);
        pullToRefresh.setEnabled(true);
        pullToRefresh.setRefreshing(true);

        GetFilterCustomizationsTask task = new GetFilterCustomizationsTask(){
            @Override
            public void onPostExecute(FilterCustomizations fc) {
                // A null result means the fetch failed; a result whose domains are null is treated
                // as an empty list.
                if (fc != null) {
                    ListView listView;
                    listView = findViewById(R.id.list_id);
                    // This list goes to the adapter by reference, so later reads of dataSet in
                    // this class see its additions, deletions and sort.
                    dataSet = new ArrayList<>();
                    if (fc.getDomains() != null) {
                        for (FilterCustomizationsDomainsItem item : fc.getDomains()) {
                            dataSet.add(new CustomWebsite(item.getDomain(), item.getStatus()));
                        }
                    }
                    adapter = new CustomAdapter(CustomizeFilterActivity.this, dataSet, CustomizeFilterActivity.this);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> p, View v, int position, long id) {
                            if (PreferenceHelper.GetState(CustomizeFilterActivity.this).isLocked()) {
                                Toast.makeText(CustomizeFilterActivity.this, "Unlock filter to whitelist", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            CustomWebsite website = dataSet.get(position);
                            LinearLayout container = v.findViewById(R.id.custom_site_container);
                            TextView status = v.findViewById(R.id.status_id);
                            if (website.getStatus().equals(Blocked)) {
                                website.setStatus(Whitelisted);
                                status.setText(getString(R.string.whitelisted_allowed));
                                container.setBackgroundColor(WhiteListedColor);
                                changeMade = true;
                            } else if (website.getStatus().equals(Whitelisted)) {
                                website.setStatus(Blocked);
                                status.setText(getString(R.string.blocked));
                                container.setBackgroundColor(BlockedColor);
                                setChangeMade();
                            }
                        }
                    });

                    pullToRefresh.setEnabled(false);
                    pullToRefresh.setRefreshing(false);
                }else{
                    Toast.makeText(CustomizeFilterActivity.this, "Failed to load...", Toast.LENGTH_SHORT).show();
                    // stop refreshing so the back press is not ignored
                    pullToRefresh.setEnabled(false);
                    pullToRefresh.setRefreshing(false);
                    // Neither change flag is set after a failed load, so this back press leaves
                    // the screen.
                    onBackPressed();
                }
            }
        };
        task.execute();
    }

    @Override
    public void setChangeMade() {
        changeMade = true;
    }

    @Override
    public void onBackPressed() {
        SwipeRefreshLayout pullToRefresh = findViewById(R.id.swipe_refresh_id);
        if (pullToRefresh.isRefreshing()) {
            return;
        }else if (changeSaved) {
            // Reset before the dialog is shown, so the notice appears once per successful save.
            changeSaved = false;
            new AlertDialog.Builder(this)
                .setTitle("DNS Caching")
                .setMessage("Due to DNS caching, it may take up to 15 minutes for changes to take effect.\n\nThis delay is required most often when blocking a website you just recently visited.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // updateIp is requested only when all three checks hold; in every case the
                        // screen then closes.
                        if (PornBlockerServiceManager.isRunningVPNFilter() &&
                                PreferenceHelper.GetState(CustomizeFilterActivity.this).isLocked() &&
                                PreferenceHelper.IsUsingCustomFilter(CustomizeFilterActivity.this)) {
                            PornBlockerServiceManager.updateIp(5000);
                        }
                        // Calls the base implementation directly to leave, bypassing this class's
                        // checks.
                        CustomizeFilterActivity.super.onBackPressed();
                        dialog.dismiss();
                    }
                }).create().show();
        }else if(changeMade){
            saveData();
        } else{
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {

        SwipeRefreshLayout pullToRefresh = findViewById(R.id.swipe_refresh_id);
        // Taps are ignored while a load or save is running, including before the list and adapter
        // exist.
        if (pullToRefresh.isRefreshing()) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.add_new_site_id) {
            TextInputLayout til = new TextInputLayout(this);
            til.setPadding(getResources().getDimensionPixelOffset(R.dimen.dp_19), 0, getResources().getDimensionPixelOffset(R.dimen.dp_19), 0);
            final TextInputEditText et = new TextInputEditText(this);
            til.setHint("website, ie instagram.com");
            til.addView(et);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Block or Allow Custom Site");
            alertDialogBuilder.setView(til);
            alertDialogBuilder.setMessage("Do not include \"www\".");
            alertDialogBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String site = et.getText().toString();
                    // The only checks are a length of at least 4 and a dot: "a.co" passes, while
                    // "a.c" and "localhost" fail.
                    if (site == null || site.length() < 4 || !site.contains(".")){
                        // The dialog still closes after this message, so the typed text is lost.
                        Toast.makeText(CustomizeFilterActivity.this, "Not a valid domain", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // New sites always start as Blocked; tapping the row later switches them to
                    // Whitelisted.
                    CustomWebsite cw = new CustomWebsite(et.getText().toString(), Blocked);
                    adapter.addItem(cw);
                    setChangeMade();
                }
            });
            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            // The dialog closes only through Done or Cancel, not through back or a tap outside it.
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }
}
