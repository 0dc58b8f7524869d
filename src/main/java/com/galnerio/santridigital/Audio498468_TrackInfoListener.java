package com.galnerio.santridigital;

/** 
 * Handle the response of the track info lookup.
 * 
 *
 */

final class Audio498468_TrackInfoListener implements TrackInfoListener {
	
	final Audio498468 activity;
	final AudioItem track;

	/**
	 * Constructor
	 * 
	 * @param aAudio498468
	 * @param aTrack
	 */
	
	Audio498468_TrackInfoListener(final Audio498468 aAudio498468, final AudioItem aTrack) {
		
		activity = aAudio498468;
		track = aTrack;
		
	}
	
	/**
	 * Fill in the track info fields and show the track info dialog.
	 * 
	 * @param aTrackInfo
	 */
	
	@Override
	public final void onTrackInfo(final TrackInfo aTrackInfo) {

		// No longer need to show the waiting message
		activity.removeDialog(Audio498468.DIALOG_GETTING_TRACK_INFO);
		// Runs right after the waiting dialog is removed, before the track info fields are filled
		// in.
		Audio498468.clearPendingTask(activity);
		
		// The title always comes from the playlist track, never from the tags that were read.
		activity.trackInfoTitle = track.title;
		
		// A null result is valid and means no info was found; the fields are then blanked so
		// earlier values do not linger.
		// Use the found data if there is any
		if(aTrackInfo != null){
			
			// The tag values are taken as the lookup gives them, with no empty-string fallback per
			// field.
			activity.trackInfoArtist = aTrackInfo.artist;
			activity.trackInfoAlbum = aTrackInfo.album;
			activity.trackInfoYear = aTrackInfo.year;
			
		}else{
			
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			
		}
		
		// Always cleared, since this lookup supplies no shoutcast data.
		activity.trackInfoShoutcast = "";
		// The description, like the title, comes from the playlist track.
		activity.trackInfoDescription = track.description;
		Audio498468.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio498468.clearPendingItem(activity);
			
		// The track info dialog is shown only after every trackInfo field and showingTrackInfo are
		// set, so it reads complete values.
		activity.showDialog(Audio498468.DIALOG_TRACK_INFO);
		
	}
	
}
