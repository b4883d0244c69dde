package com.lanretec.doasholat.carasholat;

final class Audio214663$17 implements TrackInfoListener {
	final Audio214663 activity;
	final AudioItem item;

	Audio214663$17(Audio214663 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		// Dialog 3 is dismissed before dialog 2 is shown with the fetched fields.
		activity.removeDialog(3);
		Audio214663.access$5100(activity);
		activity.trackTitle = item.title;
		if(trackMetadata != null) {
			activity.trackArtist = trackMetadata.artist;
			activity.trackAlbum = trackMetadata.album;
			activity.trackGenre = trackMetadata.genre;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}

		activity.trackComment = "";
		activity.trackUrl = item.url;
		Audio214663.access$4900(activity);
		// The flag is set before the access$5300 call and showDialog.
		activity.trackInfoLoaded = true;
		Audio214663.access$5300(activity);
		activity.showDialog(2);
	}
}
