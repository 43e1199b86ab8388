package com.belmedor.busassistant;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;

import com.belmedor.busassistant.activity.MainActivity;

import org.junit.Test;

/** Issue 2: from the launcher, through the first-run guide, to the main screen's nearby stations. */
public class StartTest extends AppTest {
    @Test
    public void launcherLeadsThroughTheGuideToNearbyStationsWithArrivals() {
        AppDriver.fix("113.66,34.76");
        MainActivity main = AppDriver.start(false);
        View root = main.getWindow().getDecorView();
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.listView);
        assertTrue(AppDriver.until(() -> String.join("|", AppDriver.texts(root)).matches(".*(\\d+站|已进站).*")));
        String shown = String.join("|", AppDriver.texts(root));
        assertTrue(shown, list.getExpandableListAdapter().getGroupCount() > 0 && shown.contains("距离"));
        assertTrue(shown, shown.contains("开往:"));
    }
}
