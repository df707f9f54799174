/*
 * Fills the outer object's track-info fields from the AudioItem alone, with artist, album, year
 * and stream info blank, then swaps dialog 3 for dialog 2.
 */
package com.renvovik.kambi;

final class Audio316465NoTrackInfoRunnable implements Runnable {
	final Audio316465 outer;
	final AudioItem item;

	Audio316465NoTrackInfoRunnable(Audio316465 out, AudioItem it) {
		outer = out;
		item = it;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cancelWakeLock();
		outer.preventSleep();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Runs after the description is assigned, so it works on this item's text.
		outer.tweakTrackDescription();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}  // run
	
}  // Audio316465NoTrackInfoRunnable
