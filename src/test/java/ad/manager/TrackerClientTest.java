/*
 * Checks that TrackerClient.trackQuery passes an install query to a local backend's tracker
 * exactly as given.
 */
package ad.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerClientTest {

    /** The install query reaches the tracker's s1.do unchanged, pairs without one '=' too. */
    @Test
    public void trackQueryForwardsTheQueryToTheTracker() throws Exception {
        BackendServer backend = new BackendServer(0).start();
        try {
            TrackerClient tracker = TrackerClient.getInstance();
            // baseUrl is static, so this points every TrackerClient at the local backend for the
            // rest of the run.
            TrackerClient.baseUrl = backend.trackerUrl();
            String query = "utm_source=google&utm_medium=cpc&flag&a=b=c";
            assertFalse(tracker.trackQuery(query));
            // The query may arrive after trackQuery returns, so the test polls up to 100 times at
            // 50 ms, about five seconds.
            for (int i = 0; i < 100 && backend.trackerQueries().isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertEquals(query, backend.trackerQueries().get(0));
        } finally {
            backend.stop();
        }
    }
}
