/*
 * Runnable for a failed track-info lookup: it removes dialog 3 and shows a long toast, using the
 * owner as the Context.
 */
package com.renvovik.kambi;

import android.widget.Toast;

final class Audio316459TrackInfoErrorRunnable implements Runnable {
	final Audio316459 owner;

	Audio316459TrackInfoErrorRunnable(Audio316459 owner) {
		this.owner = owner;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
