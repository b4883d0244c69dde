package com.lanretec.doasholat.carasholat;

/**
 * Fills the track info fields for one item and shows dialog 2 after dialog 3 is removed.
 */
final class Audio214633$17 implements TrackInfoListener {
	final Audio214633 audio;
	final AudioItem item;
	
	Audio214633$17(final Audio214633 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final TrackInfo trackInfo) {
		
		audio.removeDialog(3);
		audio.warnMobile();
		audio.trackInfoTitle = item.title;
		
		// Without track info, artist, album and year are blanked so values from an earlier track
		// do not show.
		if (trackInfo != null){
			audio.trackInfoArtist = trackInfo.artist; 
			audio.trackInfoAlbum = trackInfo.album; 
			audio.trackInfoYear = trackInfo.year; 
		} else {
			audio.trackInfoArtist = ""; 
			audio.trackInfoAlbum = ""; 
			audio.trackInfoYear = ""; 
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description; 
		// The image and fields must be set before createDialog and showDialog, which build the
		// dialog from them.
		audio.createImage();
		audio.showingTrackInfo = true;
		audio.createDialog();
		audio.showDialog(2);
	}
}
