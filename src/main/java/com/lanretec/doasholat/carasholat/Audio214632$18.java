package com.lanretec.doasholat.carasholat;

final class Audio214632$18 implements Runnable {
	private final Audio214632 outer;
	private final AudioItem item;
	Audio214632$18(Audio214632 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio214632.access$5100(this.outer);
		Audio214632.access$5300(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio214632.access$4900(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
