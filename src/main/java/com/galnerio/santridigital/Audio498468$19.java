package com.galnerio.santridigital;

import android.widget.Toast;

final class Audio498468$19 implements Runnable {
	
	final Audio498468 this$0;

	/**
	 * Constructor
	 * 
	 * @param aAudio498468
	 */
	
	Audio498468$19(final Audio498468 aAudio498468) {
		
		this$0 = aAudio498468;
		
	}

	/**
	 * Handle errors so we can free-up the progress dialog.
	 */
	
	@Override
	public final void run(){
			
		// No longer need to show the waiting message
		this$0.removeDialog(3);
		
		// Show an error message to the user as a toast message
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}

}
