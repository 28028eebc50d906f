package com.velvovia.vpn.diagnose;

import static co.mellevel.lib.SdkTestSupport.app;
import static co.mellevel.lib.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvovia.vpn.app.AppStage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.VpnEndpoint;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DiagnoseManagerTest {

    private AppStage stage;

    @Before
    public void setUp() throws Exception {
        stage = new AppStage();
    }

    @After
    public void tearDown() throws Exception {
        stage.close();
    }

    @Test
    public void diagnosisTestsPortsAndSpeedAndReportsOnce() throws Exception {
        // one tcp and one udp port of the test server's list answer
        VpnEndpoint testPorts = new VpnEndpoint(AppStage.SERVER_HOST, 31195, 21194);
        // -1 means no result yet; the await below waits for a value of 0 or more.
        final float[] result = {-1};
        final AtomicInteger updates = new AtomicInteger();
        DiagnoseManager diagnose = new DiagnoseManager(app());
        diagnose.resolveDomain();
        diagnose.testServerPorts();
        diagnose.start(new SpeedCallback() {
            @Override
            public void onSpeedUpdate(float progress, float rate) {
                updates.incrementAndGet();
            }

            @Override
            public void onSpeedResult(float speed) {
                result[0] = speed;
            }
        });
        diagnose.startSpeedSampling();

        // Waits up to 60 s for both the speed result and the report to reach the API.
        await(() -> result[0] >= 0 && !stage.api.requests("report").isEmpty(), 60000);
        assertEquals(20, updates.get());
        assertTrue(result[0] > 0);
        JSONObject report = stage.api.requests("report").get(0).body;
        JSONObject ports = report.getJSONObject("test_server");
        testPorts.stop();
        assertEquals(31195, ports.getJSONArray("test_tcp_port").getJSONObject(0).getInt("port"));
        assertEquals(1, ports.getJSONArray("test_tcp_port").length());
        assertEquals(21194, ports.getJSONArray("test_udp_port").getJSONObject(0).getInt("port"));
        // Only the answering ports appear in the report, and the udp one scores 100 for success.
        assertEquals(100, ports.getJSONArray("test_udp_port").getJSONObject(0).getInt("success"));
        assertTrue(report.getString("vpn_speed").endsWith("kB/s"));
        assertEquals(app().getPackageName(), report.getString("app_name"));

        // A second sendReport must not post again; 200 ms gives any stray request time to arrive
        // before the count is checked.
        diagnose.sendReport();
        Thread.sleep(200);
        assertEquals(1, stage.api.requests("report").size());
    }

    @Test
    public void speedAveragerDropsSamplesHalfAwayFromTheMean() {
        // The mean of 100, 120 and 300 is about 173.3. 300 lies 126.7 away, more than half the
        // mean (86.7), so it is dropped, and 100 and 120 average 110. Two zeros give NaN rather
        // than 0.
        assertEquals(110f, SpeedAverager.averageWithoutOutliers(Arrays.asList(100f, 120f, 300f)), 0.001f);
        assertEquals(20f, SpeedAverager.averageWithoutOutliers(Arrays.asList(20f, 20f, 20f)), 0.001f);
        assertTrue(Float.isNaN(SpeedAverager.averageWithoutOutliers(Arrays.asList(0f, 0f))));
    }
}
