package com.lanretec.doasholat.carasholat;

final class Audio214628$17
  implements TrackInfoListener
{
  final Audio214628 audio;
  final AudioItem item;

  Audio214628$17(Audio214628 paramAudio214628, AudioItem paramAudioItem)
  {
    this.audio = paramAudio214628;
    this.item = paramAudioItem;
  }

  /**
   * Closes dialog 3, fills the track info fields and opens dialog 2. When trackInfo is null,
   * artist, album and year are empty strings rather than stale values.
   */
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio214628.access$5100(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio214628.access$4900(this.audio);
    this.audio.showingTrackInfo = true;
    Audio214628.access$5300(this.audio);
    this.audio.showDialog(2);
  }
}
