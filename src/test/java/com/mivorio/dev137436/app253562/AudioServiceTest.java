/*
 * Drives AudioService through Robolectric with the Host helper. setUp makes the jingle asset and
 * the stream URL known to the MediaPlayer shadow, listens for STATE_CHANGED and ERROR broadcasts,
 * and hosts the service together with the Radio27020 manager. Commands go in as started intents
 * that Host.pumpServices hands to the one hosted AudioService object, so state and broadcasts can
 * be checked right after each send. The tests cover the state sequence of play, pause and stop,
 * track changes on next, previous and completion under each repeat mode, a source that cannot be
 * prepared, and a play whose playlist must first be loaded through its manager.
 */
package com.mivorio.dev137436.app253562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioService playing station 27020's list (asset jingle, live stream, remote file) through the MediaPlayer shadow. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

  /**
   * Track 0 of the Radio27020 list, registered in setUp under both its descriptor forms so the
   * player can prepare it.
   */
  private static final String ASSET = "Radio27020/radio_playlist_253562_137436_27020/jingle.wav";
  private static final String STREAM = "http://localhost:18020/stream";
  /**
   * Registered only in nextPreviousAndCompletionFollowOrderAndRepeat, so in every other test track
   * 2 has no media info.
   */
  private static final String FILE = "http://localhost:18020/files/track.mp3";

  /**
   * Collects both broadcast kinds in arrival order, from setUp until the next test first uses
   * Host.
   */
  private Host.Broadcasts heard;
  private Context context;
  private AudioService service;

  @Before
  public void setUp() throws Exception {
    context = RuntimeEnvironment.getApplication();
    Host.registerAsset(context, ASSET);
    Host.registerMedia(STREAM);
    // Registered before the service object is created, so no broadcast from it is missed.
    heard = new Host.Broadcasts("com.mivorio.dev137436.app253562.broadcast.STATE_CHANGED",
        "com.mivorio.dev137436.app253562.broadcast.ERROR");
    Host.hostServices(AudioService.class, Radio27020_PlaylistManager.class);
    // The same object that later pumps hand intents to, so its getters show the outcome of each
    // send.
    service = Host.service(AudioService.class);
  }

  /** The broadcasts' extra of the kind ("STATE_CHANGED": STATE, "ERROR": ERROR_MESSAGE), in order. */
  private List<String> extras(String kind, String extra) {
    // A broadcast without the extra adds a null entry, which would make the equality checks on the
    // list fail.
    List<String> values = new ArrayList<>();
    for (Intent intent : heard.received) {
      if (intent.getAction().endsWith("." + kind)) values.add(intent.getStringExtra("com.mivorio.dev137436.app253562.extra." + extra));
    }
    return values;
  }

  /** A command as the screens send it: startService with the service's action, then the host's pump. */
  private void send(String action, int trackIndex) throws Exception {
    // The explicit component gives the intent AudioService's class name, which the pump needs to
    // treat it as hosted.
    Intent intent = new Intent(action, null, context, AudioService.class);
    // A negative index sends no TRACK_INDEX extra, as the pause, stop, next and previous commands
    // do.
    if (trackIndex >= 0) {
      intent.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", trackIndex);
    }
    context.startService(intent);
    // Without the pump, startService only records the intent and the service never sees it.
    Host.pumpServices();
  }

  private void finishTrack() {
    // Every registered item lasts DURATION_MS, so moving the looper clock on by 60,001 ms
    // completes the current track.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.DURATION_MS + 1));
  }

  @Test
  public void playPauseResumeStop() throws Exception {
    service.setPlaylist(Host.stationPlaylist(context, "Radio27020"));
    send(service.getPlayAction(), 0);
    // One PLAY on a fresh list yields both states within a single pump.
    assertEquals(List.of("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
    assertEquals("Station jingle", service.getNowPlayingText());
    assertTrue(service.getPosition() >= 0);

    send(service.getPauseAction(), -1);
    assertEquals(AudioService.PlaybackState.Paused, service.getState());
    assertEquals(AudioService.PlaybackState.Paused, service.getPlaylist().playerState);
    // PLAY while paused resumes: the expected sequence below has Playing after Paused with no
    // second Preparing.
    send(service.getPlayAction(), 0);
    send(service.getStopAction(), -1);
    assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), extras("STATE_CHANGED", "STATE"));
  }

  @Test
  public void nextPreviousAndCompletionFollowOrderAndRepeat() throws Exception {
    Host.registerMedia(FILE);
    Playlist playlist = Host.stationPlaylist(context, "Radio27020");
    service.setPlaylist(playlist);
    send(service.getPlayAction(), 0);
    send(service.getNextAction(), -1);
    assertEquals(STREAM, service.getCurrentItem().uri);
    assertTrue(service.isPlaying() && service.isStreaming());
    send(service.getPreviousAction(), -1);
    assertEquals(0, playlist.getCurrentIndex());

    // With the default repeat mode the jingle's completion moves on to index 1.
    finishTrack();
    assertEquals(1, playlist.getCurrentIndex());
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    // ONE_TRACK replays index 1 instead of advancing.
    finishTrack();
    assertEquals(1, playlist.getCurrentIndex());
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    // ALL_TRACKS: the first completion goes 1 to 2, the second wraps 2 to 0 and keeps playing.
    finishTrack();
    finishTrack();
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());

    service.setRepeatMode(Playlist.RepeatMode.OFF);
    // With repeat off, the completion of the last track (index 2) stops playback and leaves the
    // index at 2.
    send(service.getPlayAction(), 2);
    finishTrack();
    assertEquals(2, playlist.getCurrentIndex());
    assertTrue(service.isStopped());
  }

  @Test
  public void sourceThatFailsReportsErrorAndStops() throws Exception {
    service.setPlaylist(Host.stationPlaylist(context, "Radio27020"));
    send(service.getPlayAction(), 2); // the remote file: the decoder was never given it
    List<String> errors = extras("ERROR", "ERROR_MESSAGE");
    assertEquals(1, errors.size());
    // The error message names the failing track by its title.
    assertTrue(errors.get(0).contains("Archive track"));
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    List<String> states = extras("STATE_CHANGED", "STATE");
    assertEquals("Stopped", states.get(states.size() - 1));
  }

  @Test
  public void playOfUnknownPlaylistLoadsItThroughItsManagerAndPlaysTheTrack() throws Exception {
    Playlist saved = Host.stationPlaylist(context, "Radio27020");
    new Playlist.PlaylistLoader(saved).save(context, "Radio27020_playlist.json");
    Intent load = Radio27020_PlaylistManager.createLoadIntent(context, "Radio27020_playlist.json");
    Intent play = new Intent("com.mivorio.dev137436.app253562.audio.action.PLAY", null, context, AudioService.class);
    play.putExtra("com.mivorio.dev137436.app253562.extra.TRACK_INDEX", 1);
    play.putExtra("com.mivorio.dev137436.app253562.extra.PLAYER_TYPE", 3);
    play.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_ID", saved.id);
    play.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_MANAGER_PREFIX", Radio27020_PlaylistManager.getActionPrefix());
    play.putExtra("com.mivorio.dev137436.app253562.extra.TITLE", "Radio 27020 live");
    play.putExtra("com.mivorio.dev137436.app253562.extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
    // Sent as a PendingIntent, so it arrives as a recorded started service, the way other
    // components would deliver it.
    PendingIntent.getService(context, 2, play, PendingIntent.FLAG_IMMUTABLE).send();
    assertFalse(service.isPlaying());

    // Each round hands on the recorded intents and lets the manager's worker load the file, for up
    // to 10 s.
    Host.pumpUntil(service::isPlaying);
    assertEquals(saved.id, service.getPlaylist().id);
    assertEquals(1, service.getPlaylist().getCurrentIndex());
    assertEquals(STREAM, service.getCurrentItem().uri);
    // The PLAYER_TYPE extra of the play intent is kept on the service.
    assertEquals(3, service.playerType);
  }
}
