package com.lanretec.doasholat.carasholat;

import android.widget.Toast;

final class Audio214663$19 implements Runnable {
	final Audio214663 activity;

	Audio214663$19(Audio214663 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
