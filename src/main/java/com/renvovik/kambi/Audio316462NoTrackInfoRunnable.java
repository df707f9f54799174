/*
 * Runnable used when no track info is available. After removing dialog 3 and calling
 * cancelWakeLock and preventSleep, it fills the owner's fields from the item's title and
 * description only and shows dialog 2.
 */
package com.renvovik.kambi;

final class Audio316462NoTrackInfoRunnable implements Runnable {
	final Audio316462 owner;
	final AudioItem item;

	Audio316462NoTrackInfoRunnable(Audio316462 owner, AudioItem item) {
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

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.shoutcastInfo = "";
		owner.trackDescription = item.description;
		owner.tweakTrackDescription();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
