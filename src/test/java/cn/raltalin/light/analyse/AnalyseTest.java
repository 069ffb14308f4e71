package cn.raltalin.light.analyse;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.facebook.react.bridge.JavaOnlyMap;
import com.tallevik.Start;
import com.tallevik.stubs.JsSide;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyseTest.UmengApi.class)
public class AnalyseTest {
    /** Records what reaches Umeng's API. */
    @Implements(MobclickAgent.class)
    public static class UmengApi {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void onPageStart(String name) {
            calls.add("start " + name);
        }

        @Implementation
        protected static void onPageEnd(String name) {
            calls.add("end " + name);
        }

        @Implementation
        protected static void onEvent(Context context, String event, Map<String, String> attributes) {
            calls.add("event " + event + " " + new java.util.TreeMap<>(attributes));
        }
    }

    @Test
    public void pageViewsAndEventsReachUmeng() {
        Start.launch();
        UmengApi.calls.clear();
        Analyse analyse = JsSide.nativeModule("Analyse");
        analyse.beginPageView("Orders");
        analyse.event("checkin", JavaOnlyMap.of("store", "S-7", "count", 2.0));
        analyse.endPageView("Orders");
        assertEquals(List.of("start Orders", "event checkin {count=2.0, store=S-7}", "end Orders"), UmengApi.calls);
    }
}
