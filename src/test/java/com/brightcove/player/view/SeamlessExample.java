package com.brightcove.player.view;

import android.app.Activity;
import android.os.Bundle;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;
import com.brightcove.player.util.EventUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part, run under Robolectric: an Activity shows a SeamlessVideoView, sets the source given
 * as -Durl=... (default: example.m3u8 beside this class), plays, pauses, seeks and stops it, and prints
 * every event it hears.
 */
@RunWith(RobolectricTestRunner.class)
public class SeamlessExample {

    public static class ExampleActivity extends Activity {
        SeamlessVideoView videoView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            videoView = new SeamlessVideoView(this);
            setContentView(videoView);
        }
    }

    @Test
    public void run() throws Exception {
        String url = System.getProperty("url", getClass().getResource("example.m3u8").toString());
        EventEmitter bus = Robolectric.setupActivity(ExampleActivity.class).videoView.getEventEmitter();
        SeamlessVideoViewTest.listen(bus, event -> System.out.println(event.getType() + " " + event.properties));
        CountDownLatch open = new CountDownLatch(1);
        bus.once(EventType.DID_SET_SOURCE, event -> open.countDown());

        EventUtil.emit(bus, EventType.SET_SOURCE, new Video(SeamlessVideoViewTest.properties("pubId", "1234")),
                new Source(SeamlessVideoViewTest.properties("url", url)));
        if (!open.await(10, TimeUnit.SECONDS)) {
            return;
        }
        bus.emit(EventType.PLAY);
        Thread.sleep(1200);
        bus.emit(EventType.PAUSE);
        bus.emit(EventType.SEEK_TO, SeamlessVideoViewTest.properties(Event.SEEK_POSITION, 1000));
        bus.emit(EventType.STOP);
    }
}
