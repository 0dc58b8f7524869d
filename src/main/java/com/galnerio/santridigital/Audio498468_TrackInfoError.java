package com.galnerio.santridigital;

import android.widget.Toast;

/**
 * Unlike the fallback, this does not open the track info dialog and leaves the trackInfo fields
 * untouched.
 */
final class Audio498468_TrackInfoError implements Runnable {
	
	final Audio498468 activity;

	/**
	 * Constructor
	 * 
	 * @param aAudio498468
	 */
	
	Audio498468_TrackInfoError(final Audio498468 aAudio498468) {
		
		activity = aAudio498468;
		
	}

	/**
	 * Handle errors so we can free-up the progress dialog.
	 */
	
	@Override
	public final void run(){
			
		// No longer need to show the waiting message
		activity.removeDialog(Audio498468.DIALOG_GETTING_TRACK_INFO);
		
		// Show an error message to the user as a toast message
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}

}
