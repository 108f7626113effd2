package com.mivorio.dev137436.app253562;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowService;
import stub.StationServer;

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
      try (AssetFileDescriptor afd = context.getAssets().openFd(source)) {
        ASSET_OFFSETS.add(afd.getStartOffset());
        // A FileDescriptor source is named by the descriptor object by default: name assets by offset.
        DataSource.setFileDescriptorTransform((fd, offset) ->
            ASSET_OFFSETS.contains(offset) ? "asset@" + offset : fd + "" + offset);
        list.add(DataSource.toDataSource(afd));
        list.add(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
      }
    } else {
      list.add(DataSource.toDataSource(source));
    }
    return list;
  }

  // Started services. Under Robolectric startService only records the intent; the host hands each
  // recorded intent for a hosted class to one real object of that class (made on first use, made anew
  // once it has stopped itself) and runs the main looper, where the local broadcasts arrive.

  private static Application servicesApp;
  private static final Map<Class<?>, ServiceController<? extends Service>> SERVICES = new HashMap<>();
  private static final Map<Service, Integer> LAST_START_IDS = new HashMap<>();
  private static final Set<String> HOSTED = new HashSet<>();
  /** Intents started for classes that are not hosted, in order. */
  private static final List<Intent> OTHER_STARTED = new ArrayList<>();
  /** Intents handed to hosted services, in order. */
  private static final List<Intent> HANDED_ON = new ArrayList<>();
  private static int startId;

  private static void forNewApplication() {
    if (servicesApp != RuntimeEnvironment.getApplication()) {
      servicesApp = RuntimeEnvironment.getApplication();
      // The last test's services end: LocalBroadcastManager is one for the process and would still
      // hand them this test's broadcasts.
      for (ServiceController<? extends Service> controller : SERVICES.values()) controller.destroy();
      SERVICES.clear();
      LAST_START_IDS.clear();
      HOSTED.clear();
      OTHER_STARTED.clear();
      HANDED_ON.clear();
      for (Broadcasts b : LISTENING) LocalBroadcastManager.getInstance(servicesApp).unregisterReceiver(b);
      LISTENING.clear();
    }
  }

  private static final List<Broadcasts> LISTENING = new ArrayList<>();

  /**
   * The local broadcasts of the given actions (with CATEGORY_DEFAULT, as the app sends them), in order.
   * It hears until the next test's first use of the host.
   */
  static final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
      forNewApplication();
      IntentFilter filter = new IntentFilter();
      for (String action : actions) filter.addAction(action);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(servicesApp).registerReceiver(this, filter);
      LISTENING.add(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      received.add(intent);
    }

    /** The last one received of the action, or null. */
    Intent last(String action) {
      for (int i = received.size() - 1; i >= 0; i--) {
        if (received.get(i).getAction().equals(action)) return received.get(i);
      }
      return null;
    }

    /** The actions received, each without the prefix. */
    List<String> names(String prefix) {
      List<String> names = new ArrayList<>();
      for (Intent intent : received) names.add(intent.getAction().substring(prefix.length()));
      return names;
    }
  }

  /** The classes whose started intents the pump hands to real objects. */
  @SafeVarargs
  static void hostServices(Class<? extends Service>... classes) {
    forNewApplication();
    for (Class<? extends Service> c : classes) HOSTED.add(c.getName());
  }

  /** The hosted object of the class, created if there is none or the last one stopped itself. */
  @SuppressWarnings("unchecked")
  static <T extends Service> T service(Class<T> c) {
    forNewApplication();
    ServiceController<? extends Service> controller = SERVICES.get(c);
    if (controller != null && stoppedItself(controller.get())) {
      controller.destroy();
      SERVICES.remove(c);
      controller = null;
    }
    if (controller == null) {
      controller = Robolectric.buildService(c).create();
      SERVICES.put(c, controller);
      // from now on bindService reaches the binder its onBind returns (Robolectric keeps one binder
      // for every bindService: an IntentService's null must not replace a bound service's binder)
      IBinder binder = controller.get().onBind(new Intent(servicesApp, c));
      if (binder != null) {
        shadowOf(servicesApp).setComponentNameAndServiceForBindService(new ComponentName(servicesApp, c), binder);
      }
    }
    return (T) controller.get();
  }

  /** Destroys the hosted object of the class, as stopService does; the next use makes a new one. */
  static void destroyService(Class<? extends Service> c) {
    ServiceController<? extends Service> controller = SERVICES.remove(c);
    if (controller != null) controller.destroy();
  }

  /** An IntentService has stopped itself once it stopped with the id of its last start. */
  private static boolean stoppedItself(Service s) {
    ShadowService shadow = shadowOf(s);
    Integer last = LAST_START_IDS.get(s);
    return shadow.isStoppedBySelf()
        && (!(s instanceof IntentService) || (last != null && shadow.getStopSelfId() == last));
  }

  /** Whether the hosted object of the class has stopped itself (IntentService: its work is done). */
  static boolean stoppedItself(Class<? extends Service> c) {
    ServiceController<? extends Service> controller = SERVICES.get(c);
    return controller != null && stoppedItself(controller.get());
  }

  /** Intents started (also through PendingIntents) for classes that are not hosted. */
  static List<Intent> otherStartedServices() {
    pumpServices();
    return OTHER_STARTED;
  }

  /** Intents handed to hosted services so far, in order (a test may clear the list). */
  static List<Intent> handedOn() {
    pumpServices();
    return HANDED_ON;
  }

  /** Hands the recorded started intents to the hosted services and runs the main looper. */
  static void pumpServices() {
    forNewApplication();
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent;
    while ((intent = shadowOf(servicesApp).getNextStartedService()) != null) {
      String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
      if (!HOSTED.contains(name)) {
        OTHER_STARTED.add(intent);
        continue;
      }
      Service s;
      try {
        s = service(Class.forName(name).asSubclass(Service.class));
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
      HANDED_ON.add(intent);
      LAST_START_IDS.put(s, ++startId);
      s.onStartCommand(intent, 0, startId);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Pumps until the condition holds; the services' worker threads run meanwhile. Fails after 10 s. */
  static void pumpUntil(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      pumpServices();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out; started, not hosted: " + OTHER_STARTED);
      }
      Thread.sleep(5);
    }
  }

  /** A station's list as its screen builds it from the station's four arrays (its assets in its folder). */
  static Playlist stationPlaylist(Context context, String station) {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
    expander.id = station;
    expander.path = station + "/radio_playlist_253562_137436_" + station.substring("Radio".length());
    return expander.addTracks(context, array(context, station, "files"), array(context, station, "titles"),
        array(context, station, "descriptions"), array(context, station, "types")).build();
  }

  private static int array(Context context, String station, String kind) {
    return context.getResources().getIdentifier(station + "_track_" + kind, "array", context.getPackageName());
  }

  /**
   * Media of a station's tracks (RadioNNNNN_track_files): its assets, its URLs, and the two streams
   * its playlist links expand to.
   */
  static void registerStation(Context context, String station) throws IOException {
    int id = array(context, station, "files");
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
