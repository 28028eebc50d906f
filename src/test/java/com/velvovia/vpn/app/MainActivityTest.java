package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.velvovia.vpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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
    public void aFreshInstallActivatesAndShowsTheServersOfTheApi() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView nodes = activity.findViewById(R.id.nodes);

        stage.awaitApiServers(nodes);
        assertEquals(1, stage.api.users().size());
        assertTrue(((TextView) activity.findViewById(R.id.state)).getText().toString().startsWith("Ready"));
    }
}
