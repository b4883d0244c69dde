package com.lanretec.doasholat.carasholat;

final class Audio214663$18 implements Runnable {
	final Audio214663 activity;
	final AudioItem item;

	Audio214663$18(Audio214663 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio214663.access$5100(activity);
		Audio214663.access$5300(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackUrl = item.url;
		Audio214663.access$4900(activity);
		activity.trackInfoLoaded = true;
		activity.showDialog(2);
	}
}
