package com.belmedor.busassistant;

import android.widget.RadioButton;

import com.belmedor.busassistant.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (not a test; surefire runs it only when named): runs the app in Robolectric from the
 * launcher against the running stub server given by -Dbusassistant.server, with the GPS fix
 * -Dbusassistant.location=lng,lat, and prints each screen's texts, saving it as target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void run() {
        AppDriver.fix(System.getProperty("busassistant.location", "113.66,34.76"));
        MainActivity main = AppDriver.start(true);
        AppDriver.until(() -> AppDriver.find(main.getWindow().getDecorView(), "已进站") != null
                || AppDriver.texts(main.getWindow().getDecorView()).toString().matches(".*\\d+站.*"));
        AppDriver.pass(2000);
        AppDriver.print(main.getWindow().getDecorView(), "MainActivity-home");
        ((RadioButton) main.findViewById(R.id.radio1)).performClick();
        AppDriver.pass(1000);
        AppDriver.print(main.getWindow().getDecorView(), "MainActivity-more");
    }
}
