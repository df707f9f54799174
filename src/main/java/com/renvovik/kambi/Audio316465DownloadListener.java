package com.renvovik.kambi;

final class Audio316465DownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio316465 outer;
	final AudioItem item;
	
	Audio316465DownloadListener(Audio316465 out, AudioItem it) {
		outer = out;
		item = it;
	}
	
	@Override
	public final void onStreamInfo(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML in lastBad7Html. Every other code is
		// dropped.
		switch (code) {
			case -3:
			case -1:
				outer.lastBad7Html = html;
				break;
		}
	}  // onError
	
}  // Audio316465DownloadListener
