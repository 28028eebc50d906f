/*
 * Checks that ApiFactory.create picks the ServerApi subclass from the "app_type" meta-data in the
 * manifest. createFor writes that value into the package info Robolectric keeps, and create reads
 * it from there: 102, 103, 105 and 107 select their own classes, and an unknown code falls back to
 * DefaultServerApi.
 */
package co.mellevel.lib.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiFactoryTest {

    private ServerApi createFor(int appType) throws ApiException {
        Application app = RuntimeEnvironment.getApplication();
        // The meta-data is changed in place on the shadow package info, so each later create call
        // in the same test sees the new value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt("app_type", appType);
        return ApiFactory.create();
    }

    @Test
    public void manifestAppTypePicksTheServerApi() throws Exception {
        // Before createFor runs, the test manifest's own value is in place, and it yields
        // DefaultServerApi.
        assertEquals(DefaultServerApi.class, ApiFactory.create().getClass());
        assertEquals(ServerApiV1.class, createFor(102).getClass());
        assertEquals(ProServerApi.class, createFor(103).getClass());
        assertEquals(RobotServerApi.class, createFor(105).getClass());
        assertEquals(SortedServerApi.class, createFor(107).getClass());
        assertEquals(DefaultServerApi.class, createFor(999).getClass());
    }

    @Test
    public void missingAppTypeThrows() {
        // An app_type of 0 counts as missing, so create must throw ApiException and never return.
        try {
            createFor(0);
            fail();
        } catch (ApiException expected) {
        }
    }
}
