package com.renvovik.kambi;

/**
 * DownloadListener implementation for use with MetadataFetchTask.
 */
final class Audio316462DownloadListener implements MetadataFetchTask.DownloadListener {
	/**
	 * Callbacks report back to this owner for the item that was current when the fetch started.
	 */
	final Audio316462 owner;
	final AudioItem item;

	Audio316462DownloadListener(Audio316462 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String badHtml, int code) {
		// Only these error codes keep the response that was received
		switch(code) {
			// Only codes -3 and -1 store the received HTML on the owner; any other code leaves
			// lastBadHtml unchanged.
			case -3:
			case -1:
				owner.lastBadHtml = badHtml;
		}
	}
}
