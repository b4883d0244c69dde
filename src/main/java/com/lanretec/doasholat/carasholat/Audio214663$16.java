package com.lanretec.doasholat.carasholat;

final class Audio214663$16 implements MetadataFetchTask.FetchCallback {
	final Audio214663 activity;
	final AudioItem item;

	Audio214663$16(Audio214663 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		Audio214663.access$3100(activity, item, metadata);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 store the message; the case falls through to default, which only
		// returns.
		switch(code) {
			case -3:
			case -1: {
				activity.statusMessage = message;
			}

			default: {
				return;
			}
		}
	}
}
