/*
 * Runnable that shows track info taken from the item alone. It removes dialog 3, calls
 * cancelWakeLock and preventSleep, blanks artist, album, year and stream info, and then shows
 * dialog 2.
 */
package com.renvovik.kambi;

final class Audio316459NoTrackInfoRunnable implements Runnable {
	final Audio316459 owner;
	final AudioItem item;

	Audio316459NoTrackInfoRunnable(Audio316459 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelWakeLock();
		owner.preventSleep();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.tweakTrackDescription();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
