package cn.raltalin.light.analyse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.raltalin.light.util.Util;
import com.facebook.react.bridge.JavaOnlyMap;
import com.tallevik.MainActivity;
import com.tallevik.Start;
import com.tallevik.stubs.JsSide;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.analytics.CoreProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * The served Umeng SDK runs as it is; its clock is the looper's. Umeng keeps its state per process (it
 * follows the lifecycle of the first Application it is handed), and Robolectric shares a sandbox among
 * the test classes of one config: another config (the app's analyse package instrumented too) gives this
 * class a sandbox of its own, as if the app started in a new process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "cn.raltalin.light.analyse")
public class AnalyseTest {
    /** Umeng's work thread (UMWorkDispatch) has handled what it was handed. */
    static void umengDone() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("work_thread")) shadowOf(looper).idle();
        }
    }

    static JSONObject find(JSONArray items, String key, String value) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (value.equals(items.getJSONObject(i).optString(key))) return items.getJSONObject(i);
        }
        throw new AssertionError(value + " not in " + items);
    }

    @Test
    public void agreeingSetsUpUmengAndX5AndPagesAndEventsReachUmengsReport() throws Exception {
        ActivityController<MainActivity> app = Start.launch();
        ((Util) JsSide.nativeModule("Util")).agreePrivacy("privacy");
        assertTrue(QbSdk.getIsInitX5Environment());

        // Umeng counts pages in sessions, which begin when it sees an activity resume: the user steps out and back.
        app.pause().resume();
        umengDone();
        Analyse analyse = JsSide.nativeModule("Analyse");
        analyse.beginPageView("Orders");
        analyse.event("checkin", JavaOnlyMap.of("store", "S-7", "count", 2.0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        analyse.endPageView("Orders");
        // Away for over 30 s, the session ends and goes into the report.
        app.pause().stop();
        umengDone();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        app.restart().resume();
        umengDone();

        // what Umeng's dispatcher takes from analytics to send
        JSONObject report = CoreProtocol.getInstance(app.get()).setupReportData(Long.MAX_VALUE)
            .getJSONObject("content").getJSONObject("analytics");
        JSONObject page = find(report.getJSONArray("sessions").getJSONObject(0).getJSONArray("pages"), "page_name", "Orders");
        assertEquals(3000, page.getLong("duration"));
        JSONObject events = report.getJSONArray("ekv").getJSONObject(0);
        JSONObject checkin = find(events.getJSONArray(events.keys().next()), "id", "checkin");
        assertEquals("S-7", checkin.getString("store"));
        assertEquals("2.0", checkin.getString("count"));
    }
}
