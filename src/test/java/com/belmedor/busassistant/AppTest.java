package com.belmedor.busassistant;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the app's tests: the stub bus server, and each test in a fresh process state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @BeforeClass
    public static void server() {
        AppDriver.server();
    }

    @Before
    public void freshProcess() throws Exception {
        AppDriver.fresh();
    }
}
