package com.lanretec.doasholat.carasholat;

final class Audio214628$18
  implements Runnable
{
  final Audio214628 audio;
  final AudioItem item;

  Audio214628$18(Audio214628 paramAudio214628, AudioItem paramAudioItem)
  {
    this.audio = paramAudio214628;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio214628.access$5100(this.audio);
    Audio214628.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio214628.access$4900(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
