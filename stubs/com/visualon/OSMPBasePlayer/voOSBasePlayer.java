/* Stand-in for VisualOn's OSMP+ base player (a closed native engine, not served by any registry): it renders
 * nothing, and plays an HLS playlist on a clock, with only the members that the player calls. */
package com.visualon.OSMPBasePlayer;

import android.content.Context;
import android.view.SurfaceView;

import com.visualon.OSMPUtils.voOSDVRInfo;
import com.visualon.OSMPUtils.voOSHTTPHeader;
import com.visualon.OSMPUtils.voOSPerformanceDataImpl;
import com.visualon.OSMPUtils.voOSProgramInfo;
import com.visualon.OSMPUtils.voOSTimedTag;
import com.visualon.OSMPUtils.voOSType;
import com.visualon.OSMPUtils.voOSVideoPerformance;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class voOSBasePlayer {

    /** Hears the player's events. */
    public interface onEventListener {
        int onEvent(int id, int param1, int param2, Object obj);
    }

    /** The param under which SetVolume keeps {left, right}. */
    public static final int VOLUME_PARAM = 0x7F000001;

    private static final int ERR_LICENSE = 0x80000011;
    private static final int ERR_OPEN = 0x80000001;
    private static final int LICENSE_TEXT = 9;
    private static final int VIDEO_OUTPUT = 31;
    private static final int VIDEO_PERFORMANCE = 53;
    private static final int PERFORMANCE_DATA = 50331661;
    private static final int DVR_INFO = 50331669;
    private static final int HTTP_HEADER = 50331674;
    private static final int DVR_OFFSET = 50331680;
    private static final int CB_PLAY_COMPLETE = 1;
    private static final int CB_START_BUFF = 3;
    private static final int CB_STOP_BUFF = 4;
    private static final int CB_BITRATE_CHANGE = 0x0200000B;
    private static final int REQUEST_TIMED_TAG = 0x02000020;
    private static final Pattern BANDWIDTH = Pattern.compile("BANDWIDTH=(\\d+)");
    private static final Pattern FRAME_RATE = Pattern.compile("FRAME-RATE=([\\d.]+)");

    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "voOSBasePlayer clock");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<Integer, Object> params = new HashMap<Integer, Object>();
    private final List<voOSHTTPHeader> headers = new ArrayList<voOSHTTPHeader>();
    private final List<String> segments = new ArrayList<String>();
    private final List<Integer> segmentStarts = new ArrayList<Integer>();
    private onEventListener listener;
    private ScheduledFuture<?> ticker;
    private int total = -1;
    private boolean live;
    private int frameRate;
    private int position;
    private long since;
    private boolean running;
    private int segment = -1;

    public int Init(Context context, String libraryPath, Object reserved, int flag, int param1, int param2) {
        return 0;
    }

    public void setEventListener(onEventListener listener) {
        this.listener = listener;
    }

    /**
     * Called with the timed tags (ID3) of the segments that playback enters.
     */
    public int onRequest(int id, int param1, int param2, Object obj) {
        return 0;
    }

    public synchronized int SetParam(int id, Object value) {
        if (id == HTTP_HEADER) {
            headers.add((voOSHTTPHeader) value);
        } else {
            settle();
            params.put(id, value);
        }
        return 0;
    }

    public synchronized Object GetParam(int id) {
        if (id == DVR_INFO) {
            return total < 0 ? null : new voOSDVRInfo(0, total, total, position());
        }
        if (id == VIDEO_PERFORMANCE) {
            return frameRate > 0 ? new voOSVideoPerformance(frameRate, 0) : null;
        }
        return params.get(id);
    }

    /**
     * In this stub the size is ignored, whereas the real player sizes its rendered output with it.
     */
    public int SetDisplaySize(int width, int height) {
        return 0;
    }

    /**
     * In this stub the view is ignored and no frame is ever drawn, unlike the real player, which
     * renders decoded video onto it.
     */
    public int SetView(SurfaceView view) {
        return 0;
    }

    public int SetVolume(float left, float right) {
        return SetParam(VOLUME_PARAM, new float[]{left, right});
    }

    /**
     * Reads the playlist at the url (a master playlist's variant under the performance data's bitrate).
     */
    public int Open(String url, int flag, int param1, int param2, int param3) {
        // In this stub only HLS playlists open; anything not starting with #EXTM3U fails with
        // ERR_OPEN. The real engine also opens other streaming formats such as DASH.
        if (GetParam(LICENSE_TEXT) == null) {
            return ERR_LICENSE;
        }
        event(CB_START_BUFF, 0, 0, null);
        List<String> uris = new ArrayList<String>();
        List<Integer> starts = new ArrayList<Integer>();
        int length = 0;
        String text;
        try {
            text = readPlaylist(url);
            if (text.contains("#EXT-X-STREAM-INF")) {
                voOSPerformanceDataImpl performance = (voOSPerformanceDataImpl) GetParam(PERFORMANCE_DATA);
                int cap = performance == null ? Integer.MAX_VALUE : performance.bitrate;
                List<String[]> variants = new ArrayList<String[]>();
                String info = null;
                for (String line : text.split("\\R")) {
                    line = line.trim();
                    if (line.startsWith("#EXT-X-STREAM-INF")) {
                        info = line;
                    } else if (info != null && !line.isEmpty() && !line.startsWith("#")) {
                        variants.add(new String[]{info, line});
                        info = null;
                    }
                }
                // the highest bandwidth not above the cap, else the lowest
                variants.sort(Comparator.comparingInt(variant -> attribute(BANDWIDTH, variant[0])));
                String[] chosen = variants.get(0);
                for (String[] variant : variants) {
                    if (attribute(BANDWIDTH, variant[0]) <= cap) {
                        chosen = variant;
                    }
                }
                url = new URL(new URL(url), chosen[1]).toString();
                text = readPlaylist(url);
                frameRate = attribute(FRAME_RATE, chosen[0]);
                event(CB_BITRATE_CHANGE, attribute(BANDWIDTH, chosen[0]), 0, null);
            }
            for (String line : text.split("\\R")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    starts.add(length);
                    length += Math.round(Float.parseFloat(line.substring(8).split(",")[0]) * 1000);
                } else if (!line.isEmpty() && !line.startsWith("#") && uris.size() < starts.size()) {
                    uris.add(new URL(new URL(url), line).toString());
                }
            }
        } catch (IOException | RuntimeException e) {
            return ERR_OPEN;
        }
        synchronized (this) {
            segments.addAll(uris);
            segmentStarts.addAll(starts);
            total = length;
            live = !text.contains("#EXT-X-ENDLIST");
            Object offset = params.get(DVR_OFFSET);
            position = live ? Math.max(0, total - (offset == null ? 0 : (Integer) offset)) : 0;
            since = System.nanoTime();
            ticker = CLOCK.scheduleAtFixedRate(this::tick, 0, 20, TimeUnit.MILLISECONDS);
        }
        event(CB_STOP_BUFF, 0, 0, null);
        return 0;
    }

    public synchronized voOSProgramInfo GetProgramInfo(int index) {
        if (total < 0) {
            return null;
        }
        return new voOSProgramInfo(live ? voOSType.VOOSMP_SRC_PROGRAM_TYPE.VOOSMP_SRC_PROGRAM_TYPE_LIVE
                : voOSType.VOOSMP_SRC_PROGRAM_TYPE.VOOSMP_SRC_PROGRAM_TYPE_VOD);
    }

    public synchronized int Run() {
        settle();
        running = true;
        return 0;
    }

    public synchronized int Pause() {
        settle();
        running = false;
        return 0;
    }

    public int Stop() {
        return Pause();
    }

    public synchronized int SetPos(int ms) {
        if (total < 0) {
            return -1;
        }
        settle();
        position = Math.max(0, Math.min(ms, total));
        return position;
    }

    public synchronized int GetPos() {
        return total < 0 ? -1 : position();
    }

    /**
     * @return the duration in ms, 0 for a live stream.
     */
    public synchronized int GetDuration() {
        return live || total < 0 ? 0 : total;
    }

    public synchronized int Close() {
        if (ticker != null) {
            ticker.cancel(false);
            ticker = null;
        }
        running = false;
        total = -1;
        segments.clear();
        segmentStarts.clear();
        return 0;
    }

    public int Uninit() {
        return 0;
    }

    private boolean advancing() {
        return running && !Integer.valueOf(0).equals(params.get(VIDEO_OUTPUT));
    }

    private int position() {
        if (!advancing()) {
            return position;
        }
        return (int) Math.min(total, position + (System.nanoTime() - since) / 1000000);
    }

    /** Takes the clock's position as the new starting point, before its state changes. */
    private void settle() {
        if (total >= 0) {
            position = position();
        }
        since = System.nanoTime();
    }

    private void tick() {
        String entered = null;
        int enteredStart = 0;
        boolean complete = false;
        synchronized (this) {
            if (!advancing()) {
                return;
            }
            int now = position();
            int index = segmentStarts.size() - 1;
            while (index > 0 && segmentStarts.get(index) > now) {
                index--;
            }
            if (index != segment && index >= 0) {
                segment = index;
                entered = segments.get(index);
                enteredStart = segmentStarts.get(index);
            }
            if (!live && now >= total) {
                settle();
                running = false;
                complete = true;
            }
        }
        if (entered != null) {
            try {
                byte[] bytes = read(entered);
                if (bytes.length >= 10 && bytes[0] == 'I' && bytes[1] == 'D' && bytes[2] == '3') {
                    int size = ((bytes[6] & 0x7f) << 21) | ((bytes[7] & 0x7f) << 14) | ((bytes[8] & 0x7f) << 7) | (bytes[9] & 0x7f);
                    byte[] tag = new byte[Math.min(bytes.length, 10 + size)];
                    System.arraycopy(bytes, 0, tag, 0, tag.length);
                    onRequest(REQUEST_TIMED_TAG, 1, 0, new voOSTimedTag(enteredStart, tag));
                }
            } catch (IOException e) {
                // a segment that can't be read carries no tag
            }
        }
        if (complete) {
            event(CB_PLAY_COMPLETE, 0, 0, null);
        }
    }

    private void event(int id, int param1, int param2, Object obj) {
        onEventListener current = listener;
        if (current != null) {
            current.onEvent(id, param1, param2, obj);
        }
    }

    private static int attribute(Pattern pattern, String info) {
        Matcher matcher = pattern.matcher(info);
        return matcher.find() ? Math.round(Float.parseFloat(matcher.group(1))) : 0;
    }

    private String readPlaylist(String url) throws IOException {
        String text = new String(read(url), StandardCharsets.UTF_8);
        if (!text.startsWith("#EXTM3U")) {
            throw new IOException("Not an HLS playlist: " + url);
        }
        return text;
    }

    /** GETs the url (http, https or file) with the headers that were set. */
    private byte[] read(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        synchronized (this) {
            for (voOSHTTPHeader header : headers) {
                connection.setRequestProperty(header.name, header.value);
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
