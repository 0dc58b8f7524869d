package com.galnerio.santridigital;

/**
 * Opens the track info dialog even without looked-up data, using only what the track itself holds.
 */
final class Audio498468_TrackInfoFallback implements Runnable {
	
	final Audio498468 activity;
	
	final AudioItem track;

	/**
	 * Constructor
	 * 
	 * @param aAudio498468
	 * @param aTrack
	 */
	
	Audio498468_TrackInfoFallback(final Audio498468 aAudio498468, final AudioItem aTrack) {
		
		activity = aAudio498468;
		
		track = aTrack;
		
	}

	/**
	 * Fall back on showing the track info dialog with only the track's own title and description.
	 */
	
	@Override
	public final void run(){
			
		// No longer need to show the waiting message
		activity.removeDialog(Audio498468.DIALOG_GETTING_TRACK_INFO);
		Audio498468.clearPendingTask(activity);
		// Here clearPendingItem runs before the fields are set, whereas the listener path runs it
		// after resetTrackInfoScroll.
		Audio498468.clearPendingItem(activity);

		activity.trackInfoTitle = track.title;
		// Empty strings replace the values of any earlier lookup so they do not show in this
		// dialog.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		Audio498468.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;

		// The dialog shows only the track's own title and description, with every other field
		// blank.
		activity.showDialog(Audio498468.DIALOG_TRACK_INFO);
		
	}

}
