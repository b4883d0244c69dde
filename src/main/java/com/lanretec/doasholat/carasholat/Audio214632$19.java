package com.lanretec.doasholat.carasholat;

import android.widget.Toast;

final class Audio214632$19 implements Runnable {
	private final Audio214632 outer;
	Audio214632$19(Audio214632 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
