/*
 * Drives CustomizeFilterActivity under Robolectric against a local HTTP server that keeps the last
 * PUT document. Each test seeds the stored list through BackendCommunicator, builds the activity
 * and waits for its load. Helpers click views and dialog buttons, then idle the main looper so
 * that posted work runs before the assertions. The backend.url system property and the static
 * fields of PornBlockerServiceManager are shared process state and are reset before each test.
 * Assertions read the rendered list rows as "site status" strings.
 */
package com.drariren.pornblocker.customfilter;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drariren.pornblocker.BackendCommunicator;
import com.drariren.pornblocker.PreferenceHelper;
import com.drariren.pornblocker.R;
import com.drariren.pornblocker.services.PornBlockerServiceManager;
import com.drariren.sms.BackendStub;
import com.drariren.sms.model.FilterCustomizations;
import com.drariren.sms.model.FilterCustomizationsDomainsItem;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomizeFilterActivityTest {

    private BackendStub backend;

    @Before
    public void startBackend() throws IOException {
        // Port 0 lets the system choose a free port; url() then reports the port actually bound.
        backend = new BackendStub(0);
        // This must be set before any activity is built, because BackendCommunicator reads the
        // property on every request.
        System.setProperty("backend.url", backend.url());
        // These statics outlive a single test in the same JVM, so each test starts with the filter
        // not running and no recorded delay.
        PornBlockerServiceManager.runningVPNFilter = false;
        PornBlockerServiceManager.lastUpdateIpDelayMillis = null;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void opensWithTheStoredSitesListed() {
        CustomizeFilterActivity activity = open("instagram.com", "blocked", "wikipedia.org", "whitelisted");

        assertEquals("Customize Filter", activity.getSupportActionBar().getTitle());
        // Rows show display labels, not stored statuses: blocked is shown as "Blocked" and
        // whitelisted as "Whitelisted (Allowed)".
        assertEquals(List.of("instagram.com Blocked", "wikipedia.org Whitelisted (Allowed)"), rows(activity));
    }

    @Test
    public void closesWhenTheBackendCannotBeReached() {
        // Stopping the server before the activity is built makes the first load fail, which the
        // activity reports with a toast before finishing.
        backend.stop();
        CustomizeFilterActivity activity = Robolectric.buildActivity(CustomizeFilterActivity.class).setup().get();
        settle(activity);

        assertEquals("Failed to load...", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addsAValidSiteAsBlockedInSortedOrder() {
        CustomizeFilterActivity activity = open("wikipedia.org", "whitelisted");
        // The new site starts as Blocked and appears ahead of wikipedia.org even though it was
        // added after it, which shows that the list is kept sorted.
        addSite(activity, "instagram.com", BUTTON_POSITIVE);

        assertEquals(List.of("instagram.com Blocked", "wikipedia.org Whitelisted (Allowed)"), rows(activity));
    }

    @Test
    public void addsNothingForAnInvalidDomainOrOnCancel() {
        CustomizeFilterActivity activity = open();
        // Both "a.b" and "instagram" are rejected, as the toast count of 2 after the second
        // attempt shows; the cancelled third attempt adds nothing either.
        addSite(activity, "a.b", BUTTON_POSITIVE);
        assertEquals("Not a valid domain", ShadowToast.getTextOfLatestToast());
        addSite(activity, "instagram", BUTTON_POSITIVE);
        assertEquals(2, ShadowToast.shownToastCount());
        addSite(activity, "instagram.com", BUTTON_NEGATIVE);

        assertEquals(List.of(), rows(activity));
    }

    @Test
    public void tappingASiteSwitchesItUnlessTheFilterIsLocked() {
        CustomizeFilterActivity activity = open("instagram.com", "blocked");
        tap(activity);
        assertEquals(List.of("instagram.com Whitelisted (Allowed)"), rows(activity));
        // Whitelisted rows take colorPrimary and blocked rows take colorError.
        assertEquals(activity.getColor(R.color.colorPrimary), background(activity));
        tap(activity);
        assertEquals(List.of("instagram.com Blocked"), rows(activity));
        assertEquals(activity.getColor(R.color.colorError), background(activity));

        // The lock is stored after the activity is already open, so the check happens at tap time
        // rather than only at startup.
        setPreference(PreferenceHelper.FilterLocked);
        tap(activity);
        assertEquals("Unlock filter to whitelist", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("instagram.com Blocked"), rows(activity));
    }

    @Test
    public void deletingASiteAsksFirstAndIsHiddenWhileLocked() {
        CustomizeFilterActivity activity = open("instagram.com", "blocked", "wikipedia.org", "whitelisted");
        // The first click is answered with the negative button, the second dialog is cancelled,
        // and only the third, confirmed, removes instagram.com.
        deleteIcon(activity).performClick();
        assertEquals("Delete instagram.com", title(ShadowDialog.getLatestDialog()));
        press(ShadowDialog.getLatestDialog(), BUTTON_NEGATIVE);
        assertEquals(2, rows(activity).size());
        deleteIcon(activity).performClick();
        ShadowDialog.getLatestDialog().cancel();
        // Idling lets the cancellation run before the next click opens a new dialog.
        shadowOf(getMainLooper()).idle();
        deleteIcon(activity).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        press(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        assertEquals(List.of("wikipedia.org Whitelisted (Allowed)"), rows(activity));

        setPreference(PreferenceHelper.FilterLocked);
        // A fresh activity is opened with the lock set; INVISIBLE rather than GONE keeps the
        // icon's space in the row.
        assertEquals(View.INVISIBLE, deleteIcon(open("instagram.com", "blocked")).getVisibility());
    }

    @Test
    public void leavingAfterAChangeSavesTheListThenExplainsDnsCaching() {
        CustomizeFilterActivity activity = open("instagram.com", "blocked");
        tap(activity);
        // Because the list changed, back saves first instead of leaving at once, and settle waits
        // for that PUT.
        activity.onBackPressed();
        settle(activity);

        // Reading the backend back shows that the raw status "whitelisted" was stored, not the
        // display label.
        FilterCustomizationsDomainsItem saved = BackendCommunicator.GetFilterCustomizations().getDomains().get(0);
        assertEquals("instagram.com whitelisted", saved.getDomain() + " " + saved.getStatus());
        assertEquals("DNS Caching", title(ShadowDialog.getLatestDialog()));
        press(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // With the filter not running, no IP update was requested.
        assertNull(PornBlockerServiceManager.lastUpdateIpDelayMillis);
    }

    @Test
    public void leavingUpdatesTheIpOfTheRunningLockedCustomFilter() {
        // With the filter running, locked and in custom mode, leaving after a change requests an
        // IP update with a 5000 ms delay.
        PornBlockerServiceManager.runningVPNFilter = true;
        setPreference(PreferenceHelper.FilterLocked);
        setPreference(PreferenceHelper.UsingCustomFilter);
        CustomizeFilterActivity activity = open();
        addSite(activity, "instagram.com", BUTTON_POSITIVE);
        activity.onBackPressed();
        settle(activity);
        press(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);

        assertEquals(Integer.valueOf(5000), PornBlockerServiceManager.lastUpdateIpDelayMillis);
    }

    @Test
    public void staysOpenWhenTheSaveFails() {
        CustomizeFilterActivity activity = open("instagram.com", "blocked");
        tap(activity);
        // The server stops only after the list has loaded, so only the save on back fails.
        backend.stop();
        activity.onBackPressed();
        settle(activity);

        assertEquals("Failed to save...", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backLeavesAtOnceWithoutAChangeAndIsIgnoredWhileLoading() throws IOException {
        CustomizeFilterActivity activity = open("instagram.com", "blocked");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // The socket is bound but never answers, so the load stays pending and back is tested
        // while loading; closing the socket at the end of the block lets settle wait for the call
        // to end.
        try (ServerSocket silentBackend = new ServerSocket(0)) {
            System.setProperty("backend.url", "http://localhost:" + silentBackend.getLocalPort());
            activity = Robolectric.buildActivity(CustomizeFilterActivity.class).setup().get();
            activity.onBackPressed();
            assertFalse(activity.isFinishing());
        }
        settle(activity);
    }

    /**
     * Arguments alternate site and status, for example open("a.com", "blocked") seeds one entry;
     * an odd count would throw on sitesAndStatuses[i + 1].
     */
    private CustomizeFilterActivity open(String... sitesAndStatuses) {
        FilterCustomizations fc = new FilterCustomizations();
        List<FilterCustomizationsDomainsItem> domains = new ArrayList<>();
        for (int i = 0; i < sitesAndStatuses.length; i += 2) {
            FilterCustomizationsDomainsItem item = new FilterCustomizationsDomainsItem();
            item.setDomain(sitesAndStatuses[i]);
            item.setStatus(sitesAndStatuses[i + 1]);
            domains.add(item);
        }
        fc.setDomains(domains);
        // The activity is built only after this PUT succeeds, so its load sees exactly the seeded
        // list.
        assertTrue(BackendCommunicator.UpdateFilterCustomizations(fc));
        CustomizeFilterActivity activity = Robolectric.buildActivity(CustomizeFilterActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    /** Lets the screen's background task end and its result reach the main thread. */
    private static void settle(CustomizeFilterActivity activity) {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_id);
        long deadline = System.currentTimeMillis() + 10_000;
        // The first idle runs whatever setup posted before the spinner is checked.
        shadowOf(getMainLooper()).idle();
        // The refresh spinner marks the background call as still pending; each pass sleeps 10 ms
        // and idles again so a result posted from the worker thread is handled, failing after 10
        // seconds.
        while (refresh.isRefreshing()) {
            assertTrue("the backend call did not end", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    private static void setPreference(String key) {
        // commit, unlike apply, writes synchronously, so the next read sees the value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean(key, true).commit();
    }

    private static void addSite(CustomizeFilterActivity activity, String site, int button) {
        activity.findViewById(R.id.add_new_site_id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Block or Allow Custom Site", title(dialog));
        // The TextInputLayout is the first child of the dialog's custom view; the text is set
        // directly rather than typed.
        ViewGroup field = dialog.findViewById(R.id.custom);
        ((TextInputLayout) field.getChildAt(0)).getEditText().setText(site);
        press(dialog, button);
    }

    private static void tap(CustomizeFilterActivity activity) {
        ListView list = activity.findViewById(R.id.list_id);
        // Only the first row is tapped, with position and id both 0 to match.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(getMainLooper()).idle();
    }

    private static View deleteIcon(CustomizeFilterActivity activity) {
        // Delete icon of the first row.
        return ((ListView) activity.findViewById(R.id.list_id)).getChildAt(0).findViewById(R.id.delete_website_id);
    }

    private static int background(CustomizeFilterActivity activity) {
        View row = ((ListView) activity.findViewById(R.id.list_id)).getChildAt(0);
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    private static CharSequence title(Dialog dialog) {
        // The activity may show either an androidx or a platform AlertDialog, and each exposes its
        // title differently; the platform one is read through its Robolectric shadow.
        return dialog instanceof AlertDialog ? ((TextView) dialog.findViewById(R.id.alertTitle)).getText()
                : shadowOf((android.app.AlertDialog) dialog).getTitle();
    }

    private static void press(Dialog dialog, int button) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        // Button handlers may post work, and idling lets that work finish before the caller
        // asserts.
        shadowOf(getMainLooper()).idle();
    }

    private static List<String> rows(CustomizeFilterActivity activity) {
        ListView list = activity.findViewById(R.id.list_id);
        List<String> rows = new ArrayList<>();
        // Only rows currently laid out as children of the ListView are read, which covers the
        // short lists these tests use.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.website_id)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.status_id)).getText());
        }
        return rows;
    }
}
