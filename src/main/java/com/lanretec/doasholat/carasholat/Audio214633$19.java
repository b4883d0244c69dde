package com.lanretec.doasholat.carasholat;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast that track info could not be got.
 */
final class Audio214633$19 implements Runnable {
	final Audio214633 audio;
	Audio214633$19(final Audio214633 audio) {
		this.audio = audio;
	}

	@Override
	public final void run(){


		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();  

	}
}
