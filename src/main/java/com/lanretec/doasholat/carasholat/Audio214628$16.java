package com.lanretec.doasholat.carasholat;

/**
 * Download listener that passes a finished download for one audio item back to the owning screen.
 */
final class Audio214628$16
  implements Downloader.DownloadListener
{
  final Audio214628 audio;
  final AudioItem item;

  Audio214628$16(Audio214628 paramAudio214628, AudioItem paramAudioItem)
  {
    this.audio = paramAudio214628;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloadComplete(DownloadResult downloadResult)
  {
    Audio214628.access$3100(this.audio, this.item, downloadResult);
  }

  @Override
  public final void onDownloadError(String url, int errorCode)
  {
    // Only error codes -3 and -1 record the failing URL in lastBadHtml; any other code is ignored.
    switch (errorCode) {
    case -3:
    case -1:
      this.audio.lastBadHtml = url;
      break;
    default:
      break;
    }
  }
}
