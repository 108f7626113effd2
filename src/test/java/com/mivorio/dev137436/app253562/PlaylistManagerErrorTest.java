/*
 * Sends commands to the hosted Radio27018 playlist manager and checks the STATUS extra that each
 * failure path broadcasts. Every command names the same playlist file, and the tests wait through
 * Host.pumpUntil for the NOT_LOADED or ERROR broadcast. The cancel test holds the expansion's HTTP
 * request inside a JVM-wide ProxySelector so that CANCEL is handled while the expansion is in
 * progress, then restores the default selector.
 */
package com.mivorio.dev137436.app253562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A playlist manager's error paths: stale and missing files, SAVE without a list, CANCEL of an expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerErrorTest {

  /**
   * Action and broadcast names are station-specific, while extras use the shared EXTRA prefix.
   */
  private static final String PREFIX = "com.mivorio.dev137436.app253562.Radio27018.PlaylistManager.";
  private static final String EXTRA = "com.mivorio.dev137436.app253562.PlaylistManager.extra.";

  private Host.Broadcasts heard;
  private Context context;

  @Before
  public void setUp() {
    Host.startServers();
    context = RuntimeEnvironment.getApplication();
    Host.hostServices(Radio27018_PlaylistManager.class);
    heard = new Host.Broadcasts(
        PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
  }

  /**
   * Every command carries the FILENAME extra, so LOAD and SAVE in these tests use one file.
   */
  private Intent intent(String action) {
    return new Intent(PREFIX + "action." + action, null, context, Radio27018_PlaylistManager.class)
        .putExtra(EXTRA + "FILENAME", "Radio27018_playlist.json");
  }

  @Test
  public void loadPastMaxAgeIsStale() throws Exception {
    // An empty list is enough here; saving it sets the timestamp that the next line waits against.
    Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(context).build());
    saved.save(context, "Radio27018_playlist.json");
    // This waits on wall-clock time, not the looper clock: saved at t, LOAD is sent no earlier
    // than t + 11 ms, past the 10 ms max age.
    Host.pumpUntil(() -> System.currentTimeMillis() - saved.timestamp > 10); // older than the max age
    context.startService(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
    Host.pumpUntil(() -> heard.last(PREFIX + "broadcast.PLAYLIST_NOT_LOADED") != null);
    assertEquals("STALE", heard.last(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void loadOfMissingFileIsNotFound() throws Exception {
    // Nothing is saved in this test, so the LOAD finds no file.
    context.startService(intent("LOAD"));
    Host.pumpUntil(() -> heard.last(PREFIX + "broadcast.PLAYLIST_NOT_LOADED") != null);
    assertEquals("NOT_FOUND", heard.last(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void saveWithoutPlaylistIsErrorSaving() throws Exception {
    // The manager's static list is cleared, so SAVE has nothing to write and must leave no file
    // behind.
    Radio27018_PlaylistManager.setLoadedPlaylist(null);
    context.startService(intent("SAVE"));
    Host.pumpUntil(() -> heard.last(PREFIX + "broadcast.ERROR") != null);
    assertEquals("ERROR_SAVING", heard.last(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    assertFalse(context.getFileStreamPath("Radio27018_playlist.json").exists());
  }

  @Test
  public void cancelDuringExpansionEndsItCancelled() throws Exception {
    // The expansion's HTTP request waits for its proxy choice until CANCEL has been handled.
    CountDownLatch fetching = new CountDownLatch(1);
    // Released only after CANCEL has been handed to the manager.
    CountDownLatch cancelled = new CountDownLatch(1);
    // ProxySelector is JVM-wide, so the default is kept here and restored in finally for later
    // tests.
    ProxySelector proxySelector = ProxySelector.getDefault();
    ProxySelector.setDefault(new ProxySelector() {
      @Override
      public List<Proxy> select(URI uri) {
        // Signals that the worker thread has reached the HTTP request.
        fetching.countDown();
        try {
          cancelled.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        // Once released, the request proceeds with a direct connection.
        return List.of(Proxy.NO_PROXY);
      }

      @Override
      public void connectFailed(URI uri, SocketAddress address, IOException e) {}
    });
    try {
      // A skeleton list holding only the id is set as the manager's loaded playlist before EXPAND,
      // as the screens do.
      Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(context);
      skeleton.id = "Radio27018";
      Radio27018_PlaylistManager.setLoadedPlaylist(skeleton.build());
      context.startService(intent("EXPAND")
          .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio27018_track_files)
          .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio27018_track_titles)
          .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio27018_track_descriptions)
          .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio27018_track_types));
      // Hands EXPAND over; the expansion then runs on the manager's worker thread.
      Host.pumpServices();
      // Waiting for the request to start makes sure CANCEL arrives in the middle of the expansion
      // rather than before it.
      assertTrue(fetching.await(10, TimeUnit.SECONDS));
      context.startService(intent("CANCEL"));
      Host.pumpServices();
      // The request is let go only after CANCEL has been handed over, so the expansion sees the
      // cancel when it resumes.
      cancelled.countDown();
      Host.pumpUntil(() -> heard.last(PREFIX + "broadcast.ERROR") != null);
    } finally {
      // Restored even when the wait times out, so the blocking selector does not leak into other
      // tests.
      ProxySelector.setDefault(proxySelector);
    }
    assertEquals("CANCELLED_EXPANDING", heard.last(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    // A cancelled expansion broadcasts ERROR only, never PLAYLIST_EXPANDED.
    assertEquals(null, heard.last(PREFIX + "broadcast.PLAYLIST_EXPANDED"));
  }
}
