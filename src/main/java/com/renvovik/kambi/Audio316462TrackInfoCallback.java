/*
 * Callback that receives looked-up metadata for an item. It removes dialog 3, cancels the wake
 * lock, copies title, description, artist, album and year into the owner, and then shows dialog 2.
 */
package com.renvovik.kambi;

final class Audio316462TrackInfoCallback implements TrackInfoCallback {
	final Audio316462 owner;
	final AudioItem item;

	Audio316462TrackInfoCallback(Audio316462 owner, AudioItem item) {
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
		owner.trackTitle = item.title;
		// With no trackInfo, artist, album and year are set to empty strings so an earlier track's
		// values do not remain.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.shoutcastInfo = "";
		owner.trackDescription = item.description;

		owner.tweakTrackDescription();

		owner.showingTrackInfo = true;
		owner.preventSleep();

		owner.showDialog(2);
	}
}
