package com.tornelix.gw;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;

import com.tornelix.gw.common.AppConstants;
import com.tornelix.stub.RideServiceStub;

/**
 * Base of the job tests: each test runs the app's own code against a fresh ride-service stand-in
 * started in this process, to which the app's settings point.
 */
public abstract class RideServiceTestCase {

    protected RideServiceStub service;

    @Before
    public void startService() throws Exception {
        service = RideServiceStub.start(0);
        AppConstants.RIDE_SERVICE_URL = service.baseUrl() + "/RideService.asmx";
        AppConstants.GOOGLE_API_BASE = service.baseUrl();
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** Runs the main looper (where the replies of the background calls arrive) until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
