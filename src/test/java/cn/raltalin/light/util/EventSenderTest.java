/*
 * Checks that events emitted before the JS side calls ready are held back, then delivered in
 * emission order once ready is called, after which events go straight through. Start.launch clears
 * the sender's static ready flag and queue, so the queue starts empty.
 */
package cn.raltalin.light.util;

import static org.junit.Assert.assertEquals;

import com.tallevik.MainApplication;
import com.tallevik.Start;
import com.tallevik.stubs.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import cn.raltalin.light.util.event.EventSender;

@RunWith(RobolectricTestRunner.class)
public class EventSenderTest {
    @Test
    public void eventsBeforeReadyArriveAfterItInOrder() {
        MainApplication app = (MainApplication) Start.launch().get().getApplication();
        EventSender.emit(app, "first", "1");
        EventSender.emit(app, "second", "2");
        // Neither event reaches JS yet, because ready has not been called.
        assertEquals(0, JsSide.calls.size());

        EventSender sender = JsSide.nativeModule("EventSender");
        sender.ready();
        EventSender.emit(app, "third", "3");

        assertEquals(Arrays.asList("1"), JsSide.events("first"));
        assertEquals(Arrays.asList("2"), JsSide.events("second"));
        assertEquals(Arrays.asList("3"), JsSide.events("third"));
        // The first emit call carries the first queued event and the third carries the event sent
        // after ready, so ready flushes the queue before any later event goes out.
        assertEquals("emit", JsSide.calls.get(0).method);
        assertEquals("first", JsSide.calls.get(0).args.get(0));
        assertEquals("third", JsSide.calls.get(2).args.get(0));
    }
}
