package com.lanretec.doasholat.carasholat;

/**
 * Fallback that shows track info for the item from its title and description only, with the other
 * fields blank.
 */
final class Audio214633$18 implements Runnable {
	final Audio214633 audio;
	final AudioItem item;
	
	Audio214633$18(final Audio214633 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run(){


		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.warnMobile();
		audio.createDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = ""; 
		audio.trackInfoAlbum = ""; 
		audio.trackInfoYear = ""; 
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description; 
		audio.createImage();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
