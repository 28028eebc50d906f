/*
 * Tests the native ad backed by Mobvista and the campaign response handler. A loaded ad exposes
 * the first campaign's name and bitmaps. registerView routes clicks to the target until release
 * unhooks them. The handler tests feed fixed JSON replies under each request type to check which
 * callback each type and status reaches.
 */
package co.mellevel.lib.ad.nativead;

import static co.mellevel.lib.SdkTestSupport.app;
import static co.mellevel.lib.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;

import android.view.View;

import co.mellevel.lib.SdkTestSupport;
import co.mellevel.lib.ad.AdTestSupport;

import com.mobvista.msdk.base.entity.CampaignUnit;
import com.mobvista.msdk.mvnative.service.campaign.CampaignResponseHandler;
import com.mobvista.msdk.out.Frame;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeMobvistaAdTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
    }

    @Test
    public void aMobvistaAdLoadsOneCampaignAndReportsTheClick() throws Exception {
        AdTestSupport.Counter target = new AdTestSupport.Counter();
        NativeMobvistaAd ad = new NativeMobvistaAd(app(), "mv-unit");
        ad.target = target;
        ad.load();
        // The wait also covers both bitmaps, so the test does not end before the pictures have
        // been set.
        await(() -> ad.isReady() && ad.iconBitmap != null && ad.imageBitmap != null, 5000);
        // The name holds the unit id and index 0, which shows that the first campaign in the reply
        // was taken.
        assertEquals("Test app mv-unit 0", ad.adName);
        assertEquals(1, target.loaded);

        View view = new View(app());
        ad.registerView(view);
        view.performClick();
        assertEquals(1, target.clicked);
        // After release, clicking the same view must not reach the target, so the click count
        // stays at 1.
        ad.release();
        view.performClick();
        assertEquals(1, target.clicked);
    }

    @Test
    public void bindingAgainWithTheSameListKeepsItsClickableViews() throws Exception {
        NativeMobvistaAd ad = new NativeMobvistaAd(app(), "mv-unit");
        ad.load();
        await(ad::isReady, 5000);

        // A mutable list is passed so that any change registerView makes would show in its size.
        // Binding twice with the same list must leave it at one view.
        List<View> clickViews = new ArrayList<>(Collections.singletonList(new View(app())));
        ad.registerView(new View(app()), clickViews);
        ad.registerView(new View(app()), clickViews);
        assertEquals(1, clickViews.size());
    }

    @Test
    public void theResponseHandlerDispatchesByTypeAndStatus() throws Exception {
        final List<String> calls = new ArrayList<>();
        CampaignResponseHandler handler = new CampaignResponseHandler() {
            @Override
            public void onAdsLoaded(Header[] headers, CampaignUnit unit) {
                calls.add("ads " + unit.getAds().size());
            }

            @Override
            public void onError(int code, String message) {
                calls.add("error " + code + " " + message);
            }

            @Override
            public void onFramesLoaded(List<Frame> frames) {
                calls.add("frames " + frames.size());
            }
        };
        // The ads reply carries two entries and the frames reply one frame list; the third reply,
        // with status 0, is a failure with a message.
        String ads = "{'status': 1, 'data': {'ads': [{}, {}]}}";
        String frames = "{'status': 1, 'data': {'frames': [[{}]]}}";
        // Traced against the expected list: type 0 reports "ads 2" for the ads reply, type 1
        // reports "frames 1" for the frames reply, and a reply that does not fit the type becomes
        // error 1 with an empty message. Status 0 becomes error 0 with its msg under types 0 and
        // 1. Type 2 adds no entry at all, which is why nine replies yield only six calls.
        for (int type = 0; type <= 2; type++) {
            handler.setType(type);
            for (String response : new String[] {ads, frames, "{'status': 0, 'msg': 'no fill'}"}) {
                handler.onSuccess(new Header[0], new JSONObject(response));
            }
        }
        handler.onFailed(CampaignResponseHandler.ERROR_NO_NETWORK);
        // The last entry comes from onFailed, which maps ERROR_NO_NETWORK to code -1 with the
        // message "no network".
        assertEquals("[ads 2, error 1 , error 0 no fill, error 1 , frames 1, error 0 no fill, error -1 no network]",
                calls.toString());
    }
}
