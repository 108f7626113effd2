package com.mivorio.dev137436.app253562;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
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
}
