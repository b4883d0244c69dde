package com.lanretec.doasholat.carasholat;

final class Audio214632$16 implements DownloadManager.DownloadListener {
	private final Audio214632 outer;
	private final AudioItem item;
	Audio214632$16(Audio214632 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		Audio214632.access$3100(this.outer, this.item, result);
	}

	@Override
	public final void onDownloadError(String lastBadHtml, int result) {
		// Only results -3 and -1 keep the returned text on the outer activity; every other error
		// is ignored.
		switch (result) {
			case -3 :
			case -1 :
				this.outer.lastBadHtml = lastBadHtml;
				return;
			default :
				return;
		}
	}
}
