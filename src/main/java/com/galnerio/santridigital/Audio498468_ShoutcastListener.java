package com.galnerio.santridigital;

/**
 * Handle events from the HTML loader.
 *
 */

final class Audio498468_ShoutcastListener implements HtmlLoader.Listener {

	/**
	 * Both fields are fixed at construction, so every callback concerns the track the lookup
	 * started for.
	 */
	final Audio498468 activity;
	final AudioItem track;
	
	/**
	 * Constructor
	 * 
	 * @param aAudio498468
	 * @param aTrack
	 */
	
	Audio498468_ShoutcastListener(final Audio498468 aAudio498468, final AudioItem aTrack) {
		
		activity = aAudio498468;
		track = aTrack;
		
	}

	/**
	 * Pass the loaded document on to the activity together with the track.
	 * 
	 * @param aDoc
	 */
	
	@Override
	public final void onLoaded(final HtmlDocument aDoc){
		
		// Passes the track captured when the listener was created, not any track the activity
		// holds now.
		Audio498468.showShoutcastInfo(activity, track, aDoc);
		
	}

	/**
	 * Handle errors, keeping the stream's URI for error codes NO_ANSWER and BAD_ANSWER.
	 */
	
	@Override
	public final void onError(final String aUrl, final int aErrorCode){
		
		// For any other error code the URI is dropped and nothing else is done.
		if((aErrorCode == HtmlLoader.NO_ANSWER) || (aErrorCode == HtmlLoader.BAD_ANSWER)){
			
			// Each such failure overwrites the last one. Nothing here clears it on success.
			activity.lastFailedStreamUri = aUrl;
			
		}
		
	}
	
}
