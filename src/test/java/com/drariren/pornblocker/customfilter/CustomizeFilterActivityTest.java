package com.drariren.pornblocker.customfilter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drariren.pornblocker.BackendCommunicator;
import com.drariren.pornblocker.R;
import com.drariren.sms.BackendStub;
import com.drariren.sms.model.FilterCustomizations;
import com.drariren.sms.model.FilterCustomizationsDomainsItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomizeFilterActivityTest {

    private BackendStub backend;

    @Before
    public void startBackend() throws IOException {
        backend = new BackendStub(0);
        System.setProperty("backend.url", backend.url());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void opensWithTheStoredSitesListed() {
        CustomizeFilterActivity activity = open("instagram.com", "blocked", "wikipedia.org", "whitelisted");

        assertEquals("Customize Filter", activity.getSupportActionBar().getTitle());
        assertEquals(List.of("instagram.com Blocked", "wikipedia.org Whitelisted (Allowed)"), rows(activity));
    }

    @Test
    public void closesWhenTheBackendCannotBeReached() {
        backend.stop();
        CustomizeFilterActivity activity = Robolectric.buildActivity(CustomizeFilterActivity.class).setup().get();
        settle(activity);

        assertEquals("Failed to load...", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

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
        assertTrue(BackendCommunicator.UpdateFilterCustomizations(fc));
        CustomizeFilterActivity activity = Robolectric.buildActivity(CustomizeFilterActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    /** Lets the screen's background task end and its result reach the main thread. */
    private static void settle(CustomizeFilterActivity activity) {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_id);
        long deadline = System.currentTimeMillis() + 10_000;
        shadowOf(getMainLooper()).idle();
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

    private static List<String> rows(CustomizeFilterActivity activity) {
        ListView list = activity.findViewById(R.id.list_id);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.website_id)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.status_id)).getText());
        }
        return rows;
    }
}
