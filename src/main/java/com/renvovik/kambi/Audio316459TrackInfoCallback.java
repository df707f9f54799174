/*
 * Callback that shows looked-up track metadata. It removes dialog 3, cancels the wake lock, fills
 * the owner's track fields from the item and from trackInfo, and then shows dialog 2.
 */
package com.renvovik.kambi;

final class Audio316459TrackInfoCallback implements TrackInfoCallback {
	final Audio316459 owner;
	final AudioItem item;

	Audio316459TrackInfoCallback(Audio316459 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.renvovik.kambi.TrackInfoCallback#onTrackInfo(com.renvovik.kambi.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.cancelWakeLock();
		owner.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier track are not
		// kept.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.tweakTrackDescription();

		owner.showingTrackInfo = true;
		owner.preventSleep();

		owner.showDialog(2);
	}
}
