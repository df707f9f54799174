/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the outer
 * object as the Toast context.
 */
package com.renvovik.kambi;

import android.widget.Toast;

final class Audio316465TrackInfoErrorRunnable implements Runnable {
	final Audio316465 outer;

	Audio316465TrackInfoErrorRunnable(Audio316465 out) {
		outer = out;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}  // Audio316465TrackInfoErrorRunnable
