package com.lanretec.doasholat.carasholat;

import android.widget.Toast;

final class Audio214628$19
  implements Runnable
{
  final Audio214628 audio;

  Audio214628$19(Audio214628 paramAudio214628)
  {
    this.audio = paramAudio214628;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
