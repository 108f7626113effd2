package com.mivorio.dev137436.app253562;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import stub.StationServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part shared by the tests and the start runner: the stand-in station servers, and the media
 * that Robolectric's MediaPlayer and MediaMetadataRetriever shadows (the device's decoder) know. The
 * shadows forget their media after each test, so register in each test (e.g. in @Before).
 */
final class Host {

  static final int DURATION_MS = 60_000;

  /** Start offsets of the registered assets in the resource package. */
  private static final Set<Long> ASSET_OFFSETS = new HashSet<>();

  private Host() {}

  static void startServers() {
    StationServer.startAll();
  }

  /** A URL or file path, as given to setDataSource(String) or setDataSource(Context, Uri). */
  static void registerMedia(String uriOrPath) {
    ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource(uriOrPath), new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
  }

  /**
   * An asset (path under src/main/assets), for the player and the retriever opened through
   * getAssets().openFd(path): as an AssetFileDescriptor or as its (FileDescriptor, offset, length).
   */
  static void registerAsset(Context context, String assetPath) throws IOException {
    for (DataSource source : sources(context, assetPath)) {
      ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
    }
  }

  /** Tags the retriever reads for a URL or file path, or an asset path (relative); nulls are left out. */
  static void registerTags(
      Context context, String source, String title, String artist, String album, String year)
      throws IOException {
    for (DataSource s : sources(context, source)) {
      tag(s, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
      tag(s, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
      tag(s, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
      tag(s, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }
  }

  private static void tag(DataSource source, int key, String value) {
    if (value != null) ShadowMediaMetadataRetriever.addMetadata(source, key, value);
  }

  private static List<DataSource> sources(Context context, String source) throws IOException {
    List<DataSource> list = new ArrayList<>();
    if (!source.contains(":") && !source.startsWith("/")) {
      // Left open: closing a descriptor under Robolectric needs java.io opened to reflection.
      AssetFileDescriptor afd = context.getAssets().openFd(source);
      ASSET_OFFSETS.add(afd.getStartOffset());
      // A FileDescriptor source is named by the descriptor object by default: name assets by offset.
      DataSource.setFileDescriptorTransform((fd, offset) ->
          ASSET_OFFSETS.contains(offset) ? "asset@" + offset : fd + "" + offset);
      list.add(DataSource.toDataSource(afd));
      list.add(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
    } else {
      list.add(DataSource.toDataSource(source));
    }
    return list;
  }

  /** The services the host runs for the current application: one object per Service class. */
  private static final Map<Class<?>, Service> SERVICES = new HashMap<>();
  private static Application servicesOf;
  private static int startId;

  /** Every started-service intent the pump handed on, in order (tests may clear it). */
  static final List<Intent> handled = new ArrayList<>();

  /**
   * The one object of a Service class, created on first use; from then on bindService reaches the
   * binder its onBind returns. Call it for AudioService before a screen starts (the screen binds in
   * onStart).
   */
  static <T extends Service> T service(Class<T> cls) {
    Application app = RuntimeEnvironment.getApplication();
    if (app != servicesOf) {
      SERVICES.clear();
      servicesOf = app;
    }
    Service service = SERVICES.get(cls);
    if (service == null) {
      service = Robolectric.buildService(cls).create().get();
      SERVICES.put(cls, service);
      shadowOf(app).setComponentNameAndServiceForBindService(
          new ComponentName(app, cls), service.onBind(new Intent(app, cls)));
    }
    return cls.cast(service);
  }

  /**
   * Runs the main looper and hands each started-service intent to its service until none is left:
   * an IntentService handles it at once on this thread, any other service gets onStartCommand.
   */
  @SuppressWarnings("unchecked")
  static void pump() {
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
      if (intent == null) {
        return;
      }
      handled.add(intent);
      Class<?> cls;
      try {
        cls = Class.forName(intent.getComponent().getClassName());
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      if (IntentService.class.isAssignableFrom(cls)) {
        Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent();
      } else {
        service((Class<Service>) cls).onStartCommand(intent, 0, ++startId);
      }
    }
  }

  /** Pumps until the condition holds (background tasks, the player's preparation); false after 10 s. */
  static boolean pumpUntil(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < end) {
      pump();
      if (condition.getAsBoolean()) {
        return true;
      }
      Thread.sleep(10);
    }
    return false;
  }

  /**
   * Media of a station's tracks (RadioNNNNN_track_files): its assets, its URLs, and the two streams
   * its playlist links expand to.
   */
  static void registerStation(Context context, String station) throws IOException {
    int id = context.getResources().getIdentifier(station + "_track_files", "array", context.getPackageName());
    String number = station.substring("Radio".length());
    for (String file : context.getResources().getStringArray(id)) {
      if (file.startsWith("http")) {
        registerMedia(file);
        String server = file.substring(0, file.indexOf('/', "http://".length()));
        registerMedia(server + "/stream");
        registerMedia(server + "/stream2");
      } else {
        registerAsset(context, file.contains("/") ? file
            : station + "/radio_playlist_253562_137436_" + number + "/" + file);
      }
    }
  }
}
