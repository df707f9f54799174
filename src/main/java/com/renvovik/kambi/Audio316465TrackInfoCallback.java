/*
 * Takes looked-up track details and copies them, with the item's title and description, into the
 * outer object's fields, then swaps dialog 3 for dialog 2.
 */
package com.renvovik.kambi;

final class Audio316465TrackInfoCallback implements TrackInfoCallback {
	final Audio316465 outer;
	final AudioItem item;

	Audio316465TrackInfoCallback(Audio316465 out, AudioItem it) {
		outer = out;
		item = it;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.cancelWakeLock();
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog. Artist, album and year are blanked so values from
		// an earlier track do not remain.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.tweakTrackDescription();
		outer.showingTrackInfo = true;
		outer.preventSleep();
		outer.showDialog(2);
	}  // onTrackInfo
	
}  // Audio316465TrackInfoCallback
