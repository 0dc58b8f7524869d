package com.galnerio.santridigital;

/** 
 * Handle the response of the track info lookup.
 * 
 *
 */

final class Audio498468$17 implements TrackInfoListener {
	
	final Audio498468 this$0;
	final AudioItem val$track;

	/**
	 * Constructor
	 * 
	 * @param aAudio488468
	 * @param aTrack
	 */
	
	Audio498468$17(final Audio498468 aAudio488468, final AudioItem aTrack) {
		
		this$0 = aAudio488468;
		val$track = aTrack;
		
	}
	
	/**
	 * Fill in the track info fields and show the track info dialog.
	 * 
	 * @param aTrackInfo
	 */
	
	@Override
	public final void onTrackInfo(final TrackInfo aTrackInfo) {

		// No longer need to show the waiting message
		this$0.removeDialog(3);
		// Runs right after the waiting dialog is removed, before the track info fields are filled
		// in.
		this$0.access$5300(this$0);
		
		this$0.trackInfoTitle = val$track.title;
		
		// A null result is valid and means no info was found; the fields are then blanked so
		// earlier values do not linger.
		final TrackInfo aDiscogsInfo = aTrackInfo;
		
		// Use the found data if there is any
		if(aDiscogsInfo != null){
			
			this$0.trackInfoArtist = aDiscogsInfo.artist;
			this$0.trackInfoAlbum = aDiscogsInfo.album;
			this$0.trackInfoYear = aDiscogsInfo.year;
			
		}else{
			
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			
		}
		
		// Always cleared, since this lookup supplies no shoutcast data.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$track.description;
		this$0.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.access$5500(this$0);
			
		// Dialog 2 is shown only after every trackInfo field and showingTrackInfo are set, so it
		// reads complete values.
		this$0.showDialog(2);
		
	}
	
}
