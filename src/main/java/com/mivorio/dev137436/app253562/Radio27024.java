package com.mivorio.dev137436.app253562;

/**
 * Owner of the track-info helpers MetadataLoadCallback, ShowTrackInfoRunnable,
 * Radio27024TrackInfoDialogCallback and Radio27024TrackInfoErrorRunnable: only the members they
 * use, each doing what the station screens do at the same spot. Not a station screen and not in
 * the manifest.
 */
public class Radio27024 extends MivorioActivity {
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	volatile String lastBadHtml;

	// The station screens clear their task, item and scroll position here; this owner keeps none.
	void disableTrackInfoUrl() {
	}

	void updateTrackInfoTabs() {
	}

	void transitionAnimation() {
	}

	/**
	 * Replaces dialog 3 by the track-info dialog 2 showing the item and, unless info is
	 * ShoutcastInfo.empty(), the station's song, status, listeners and bitrate.
	 */
	void showTrackInfo(AudioItem item, ShoutcastInfo info) {
		removeDialog(3);
		String line = System.getProperty("line.separator");
		trackInfoTitle = item.title;
		trackInfoAlbum = "";
		trackInfoArtist = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		if (info != null && info != ShoutcastInfo.empty()) {
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + line + line + info.getSongTitle();
			}
			trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + line
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + line
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		trackInfoDescription = item.description;
		showingTrackInfo = true;
		showDialog(2);
	}
}
