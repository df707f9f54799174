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
	public final void onError(String htmlResult, int responseCode) {
		// Only codes -3 and -1 keep the returned HTML in lastBad7Html. Every other code is
		// dropped.
		switch (responseCode) {
			case -3:
			case -1:
				outer.lastBad7Html = htmlResult;
				break;
		}
	}  // onError
	
}  // Audio316465DownloadListener
