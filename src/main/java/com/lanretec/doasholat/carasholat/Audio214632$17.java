package com.lanretec.doasholat.carasholat;

final class Audio214632$17 implements TrackInfoListener {
	private final Audio214632 outer;
	private final AudioItem item;
	Audio214632$17(Audio214632 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// Closes dialog 3 before dialog 2 shows the details.
		this.outer.removeDialog(3);
		Audio214632.access$5100(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// With no info loaded, artist, album and year are blank and only the item's own title and
		// description show.
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		}
		else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio214632.access$4900(this.outer);
		// Set before showDialog(2) so the dialog is built for the track info view.
		this.outer.showingTrackInfo = true;
		Audio214632.access$5300(this.outer);
		this.outer.showDialog(2);
	}
}
