package com.lanretec.doasholat.carasholat;

/**
 * Download callback bound to one audio item; it hands results to the owning screen.
 */
final class Audio214633$16 implements DownloadManager.DownloadListener {
	final Audio214633 audio;
	final AudioItem item;
	Audio214633$16(final Audio214633 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final DownloadResult result){
		audio.handleDownloadResult(item, result);
	}


	@Override
	public final void onLoadError(final String message, final int kind) {
		
		switch(kind){
		
		// Only kinds -3 and -1 keep the message as the last bad HTML; every other error kind is
		// dropped.
		case -3:
		case -1:
			audio.lastBadHtml = message;
			break;
		
		default:
			break;
		
		}

	}
}
