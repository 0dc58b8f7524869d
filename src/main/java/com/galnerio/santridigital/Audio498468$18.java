package com.galnerio.santridigital;

final class Audio498468$18 implements Runnable {
	
	final Audio498468 this$0;
	
	final AudioItem val$track;

	/**
	 * Constructor
	 * 
	 * @param aAudio498468
	 * @param aTrack
	 */
	
	Audio498468$18(final Audio498468 aAudio498468, final AudioItem aTrack) {
		
		this$0 = aAudio498468;
		
		val$track = aTrack;
		
	}

	/**
	 * Fall back on showing the track info dialog with only the track's own title and description.
	 */
	
	@Override
	public final void run(){
			
		// No longer need to show the waiting message
		this$0.removeDialog(3);
		this$0.access$5300(this$0);
		// Here access$5500 runs before the fields are set, whereas the listener path runs it after
		// access$5100.
		this$0.access$5500(this$0);

		this$0.trackInfoTitle = val$track.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$track.description;
		this$0.access$5100(this$0);
		this$0.showingTrackInfo = true;

		// The dialog shows only the track's own title and description, with every other field
		// blank.
		this$0.showDialog(2);
		
	}

}
