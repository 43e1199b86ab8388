/*
 * Runs the app's start-up paths under Robolectric. One test goes from the launcher through the
 * first-run guide to the main screen's nearby stations with arrivals. One checks that HomeFragment
 * keeps a single arrival poll per row. One shows that below Android 6 the guide reaches
 * MainActivity without asking for a permission. Locations are fixed with AppDriver.fix before a
 * screen opens, so the nearby list depends on that point.
 */
package com.belmedor.busassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.belmedor.busassistant.activity.LoadingActivity;
import com.belmedor.busassistant.activity.MainActivity;
import com.belmedor.busassistant.fragment.HomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** From the launcher, through the first-run guide, to the main screen's nearby stations. */
public class StartTest extends AppTest {
    @Test
    public void launcherLeadsThroughTheGuideToNearbyStationsWithArrivals() {
        // Longitude first: 113.66 can only be a longitude, and 34.76 is the latitude.
        AppDriver.fix("113.66,34.76");
        MainActivity main = AppDriver.start(false);
        View root = main.getWindow().getDecorView();
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.listView);
        // An arrival shows either as a station count such as 2站 or as 已进站; wait for one before
        // reading the screen.
        assertTrue(AppDriver.until(() -> String.join("|", AppDriver.texts(root)).matches(".*(\\d+站|已进站).*")));
        String shown = String.join("|", AppDriver.texts(root));
        assertTrue(shown, list.getExpandableListAdapter().getGroupCount() > 0 && shown.contains("距离"));
        assertTrue(shown, shown.contains("开往:"));
    }

    @Test
    public void nearbyArrivalsKeepOnePollPerRowWhenTheRowsAreBoundAgain() {
        AppDriver.fix("113.66,34.76");
        MainActivity main = AppDriver.open(MainActivity.class, null, "郑州市", "410100");
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.listView);
        // Pending polls are counted by the class name of HomeFragment's inner buswaitThread.
        String poll = HomeFragment.class.getName() + "$buswaitThread";
        assertTrue(AppDriver.until(() -> AppDriver.pending(poll) > 0));
        AppDriver.pass(2000);
        // Rebinding the rows twice must leave the pending count where it was, so binding again
        // must not add a second poll for a row.
        int rows = AppDriver.pending(poll);
        for (int i = 0; i < 2; i++) {
            ((BaseExpandableListAdapter) list.getExpandableListAdapter()).notifyDataSetChanged();
            AppDriver.pass(2000);
        }
        assertEquals(rows, AppDriver.pending(poll));
    }

    @Test
    public void belowAndroid6TheGuideLeadsToTheMainScreenWithoutAPermissionRequest() {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertTrue(AppDriver.until(() -> loading.findViewById(R.id.btn_guidance) != null));
        ((CheckBox) loading.findViewById(R.id.cb_check)).setChecked(true);
        loading.findViewById(R.id.btn_guidance).performClick();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered only around the dialog click, where the permission choice is made,
        // and restored in finally for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            AppDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "我知道了");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(shadowOf(loading).getLastRequestedPermission());
        // Waits at most 50 rounds of 200 for the next activity to start.
        for (int i = 0; i < 50 && shadowOf(loading).peekNextStartedActivity() == null; i++) {
            AppDriver.pass(200);
        }
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
