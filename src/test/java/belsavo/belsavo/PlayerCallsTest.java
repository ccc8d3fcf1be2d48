/*
 * Exercises BelsavoRest's commands and getState against a Player server over real HTTP, and
 * BelsavoState's parsing of answers. Commands return before the player changes, so each test polls
 * the server's own state through Phone.waitFor. The state tests cover blank values, an unreadable
 * status, album art fetched from a host-relative path or an absolute URL and downsampled to half
 * size, art kept across update, and the sample-size arithmetic.
 */
package belsavo.belsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;

import belsavo.player.Player;
import belsavo.start.Phone;

import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** BelsavoRest's calls and BelsavoState's reading of what the player answers. */
@RunWith(RobolectricTestRunner.class)
public class PlayerCallsTest {
    private Player player;
    private String live;
    private Context app;

    @Before
    public void setUp() throws Exception {
        player = new Player(0, Arrays.asList(new String[] {"So What", "Miles Davis", "Kind of Blue"},
                new String[] {"Blue in Green", "Miles Davis", "Kind of Blue"}));
        player.start();
        live = "127.0.0.1:" + player.port();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        player.stop();
    }

    private void waitForPlayer(String key, String value) throws InterruptedException {
        // Polls because a command call returns before the player has applied it.
        Phone.waitFor(() -> player.state().get(key).getAsString().equals(value));
    }

    @Test
    public void everyCommandReachesThePlayer() throws Exception {
        // Each command is waited for before the next, so each assertion sees the previous one
        // applied; volume reads 60 after one step up and 50 again after one step down.
        BelsavoRest.play(app, live);
        waitForPlayer("status", "play");
        BelsavoRest.pause(app, live);
        waitForPlayer("status", "pause");
        BelsavoRest.stop(app, live);
        waitForPlayer("status", "stop");
        BelsavoRest.next(app, live);
        waitForPlayer("title", "Blue in Green");
        BelsavoRest.prev(app, live);
        waitForPlayer("title", "So What");
        BelsavoRest.volumeUp(app, live);
        waitForPlayer("volume", "60");
        BelsavoRest.volumeDown(app, live);
        waitForPlayer("volume", "50");
    }

    @Test
    public void getStateHandsTheBodyToTheCallbackOffTheMainThread() throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        AtomicBoolean onMainThread = new AtomicBoolean(true);
        // The callback records whether it ran on the main looper's thread; the assertion expects
        // it not to, so UI work in such a callback must be posted to the main thread.
        BelsavoRest.getState(app, live, state -> {
            onMainThread.set(Looper.getMainLooper().isCurrentThread());
            body.set(state);
        });
        Phone.waitFor(() -> body.get() != null);
        // The callback gets the raw JSON text, equal to the player's state as serialised by Gson.
        assertEquals(player.state().toString(), body.get());
        assertFalse(onMainThread.get());
    }

    @Test
    public void aPlayerThatDoesNotAnswerLeavesTheCallbackUncalled() throws Exception {
        AtomicBoolean called = new AtomicBoolean();
        AtomicBoolean finished = new AtomicBoolean();
        // Stopping the server first makes the request fail.
        player.stop();
        BelsavoRest.getState(app, live, state -> called.set(true));
        BelsavoRest.queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished.set(true);
        });
        Phone.waitFor(finished::get);
        // A short extra wait lets any late callback show up before asserting that it never came.
        Thread.sleep(200);
        assertFalse(called.get());
    }

    @Test
    public void stateDropsEmptyAndUndefinedValuesAndStopsWithoutStatus() {
        // "undefined" and an empty string both become null, as with artist and album here.
        BelsavoState state = new BelsavoState("{\"status\":\"pause\",\"title\":\"So What\",\"artist\":\"undefined\",\"album\":\"\"}", live);
        assertEquals(BelsavoState.PlayStatus.PAUSE, state.getStatus());
        assertEquals("So What", state.getTitle());
        assertNull(state.getArtist());
        assertNull(state.getAlbum());
        MediaMetadataCompat metadata = state.getMetadata();
        assertEquals("So What", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertFalse(metadata.containsKey(MediaMetadataCompat.METADATA_KEY_ARTIST));
        // No albumart field means no bitmap in the metadata.
        assertFalse(metadata.containsKey(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));

        // A status Gson can't read comes in as none.
        assertEquals(BelsavoState.PlayStatus.STOP, new BelsavoState("{\"status\":\"buffering\"}", live).getStatus());
    }

    @Test
    public void stateFetchesItsArtFromTheHostOrAnAbsoluteUrlDownsampled() {
        // A path starting with a slash is fetched from the given host; the bitmap arrives at half
        // of Player.ART_SIZE.
        BelsavoState fromHost = new BelsavoState("{\"albumart\":\"/albumart/0\"}", live);
        assertEquals(Player.ART_SIZE / 2, fromHost.getAlbumart().getWidth());
        MediaMetadataCompat metadata = fromHost.getMetadata();
        assertEquals("/albumart/0", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
        assertTrue(metadata.containsKey(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));

        Bitmap art = fromHost.getAlbumart();
        // Updating from a state with no albumart keeps the bitmap already loaded.
        fromHost.update(new BelsavoState("{\"status\":\"play\"}", live));
        assertEquals(art, fromHost.getAlbumart());

        // The .invalid host can never resolve, so the art must come from the absolute URL itself.
        BelsavoState absolute = new BelsavoState("{\"albumart\":\"http://" + live + "/albumart/1\"}", "nowhere.invalid");
        assertEquals(Player.ART_SIZE / 2, absolute.getAlbumart().getHeight());
    }

    @Test
    public void sampleSizeKeepsBothSidesAtLeastTheRequestedSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 2000;
        options.outHeight = 1500;
        // 2000x1500 for 512x512: halving once gives 1000x750, both at least 512; halving again
        // gives 500x375, below 512, so the result is 2.
        assertEquals(2, BelsavoState.calculateInSampleSize(options, 512, 512));
        options.outWidth = 512;
        options.outHeight = 300;
        // 512x300 is already smaller than the requested height, so no downsampling: 1.
        assertEquals(1, BelsavoState.calculateInSampleSize(options, 512, 512));
    }
}
