package com.galnerio.santridigital;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load/save a playlist on a background thread,
 * and (optionally) expand it, and (optionally) save the expanded playlist.
 *
 */

public class Audio498468_PlaylistManager extends IntentService {
	
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives each service instance between intents.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

    /**
     * Create the service and name its worker thread.
     *
     */
    
    public Audio498468_PlaylistManager(){
    	
        super("Audio498468_PlaylistManager");
        
    }

    /**
     * Create an intent that loads the given playlist file, whatever its age.
     * 
     * @param aContext
     * @param aFilename
     * @return
     */
    
    static Intent createLoadIntent(final Context aContext, final String aFilename){

    	final Intent anIntent = new Intent("com.galnerio.santridigital.Audio498468.PlaylistManager.action.LOAD", null, aContext, Audio498468_PlaylistManager.class);
    	anIntent.putExtra("com.galnerio.santridigital.PlaylistManager.extra.FILENAME", aFilename);
    	// A max age of 0 makes loadPlaylist skip the age check. Without this extra, onHandleIntent
    	// would default to one day.
    	anIntent.putExtra("com.galnerio.santridigital.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	
    	return anIntent;
    	
    }
    
    /**
     * Load the specified playlist data file.
     * 
     * @param aFilename
     * @param aMaxAgeMillisecs
     * @return
     */
    
    private Playlist loadPlaylist(final String aFilename, final long aMaxAgeMillisecs){
		
    	// Stored in a field so a CANCEL handled on the main thread can mark this loader cancelled
    	// while it is loading.
    	playlistLoader = new Playlist.PlaylistLoader();
		
		Playlist aPlaylist = null;
		
		if(playlistLoader != null){
    	
	    	try{
	    		
	    		// Get the current time so we can determine if the file is too old to load (or not)
	    		final long aCurrentTime = System.currentTimeMillis();
	    		
	    		playlistLoader.load(this, aFilename);

	    		// A cancelled or failed load sets no status here and returns null; onHandleIntent
	    		// then sorts out cancellation.
	    		if((!playlistLoader.isCancelled()) && (playlistLoader.state != Playlist.PlaylistLoader.LoaderState.FAILED)){
	    			    			    			    		
		    		// Make sure the file isn't too old to be considered
		    		final long aFileAge = aCurrentTime - playlistLoader.timestamp;

		    		// A timestamp in the future gives a negative age and is treated as stale. For
		    		// example, a limit of 86400000 accepts a file written 3600000 ms ago.
		    		if((aMaxAgeMillisecs <= 0) || ((aFileAge >= 0) && (aFileAge <= aMaxAgeMillisecs))){
		    			
		    			// Update the playlist
		    			aPlaylist = new Playlist(playlistLoader, this, (byte) 0);
	    				setStatus(PlaylistStatus.FRESH);
		    				
		    			// Hand the playlist to the audio service
		    			AudioService.onPlaylistLoaded(aPlaylist);
		    			
		    		}else{
		    			
		    			// A stale file returns null even though it loaded without error.
		    			setStatus(PlaylistStatus.STALE);

		    		}
		    		
	    		}
					    		
	    	}catch(final FileNotFoundException e){
	    		
	    		// This catch has to stay before the IOException catch, because
	    		// FileNotFoundException is a subclass of it.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    		
	    	}catch(final IOException e){
	    		
	    		e.printStackTrace();
	    		
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		
	    	}

		}
		
		return aPlaylist;
		
    }
    
    /**
     * Read the status stored in the shared preferences.
     * 
     * @param aContext
     * @return
     */
    
    static PlaylistStatus getStatus(final ContextWrapper aContext){
    	
    	PlaylistStatus aStatus = PlaylistStatus.UNKNOWN;
		
		// Get the shared preferences for this class
		final SharedPreferences aPrefs = aContext.getSharedPreferences("com.galnerio.santridigital.Audio498468.PlaylistManager", Context.MODE_PRIVATE);
		
		// Read the status value from our shared preferences (if possible)
		if((aPrefs != null) && (aPrefs.contains("STATUS"))){

			// valueOf throws on a stored name that is no longer an enum constant.
			final String aStatusString = aPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		
			aStatus = PlaylistStatus.valueOf(aStatusString);
			
		}
		
		return aStatus;

    }

    /**
     * Returns the prefix of the actions and broadcasts of this service.
     * 
     * @return
     */
    
    public static String getActionPrefix(){
    	
    	return "com.galnerio.santridigital.Audio498468.PlaylistManager.";
    	
    }
    
    /**
     * Assign the current playlist (public interface).
     * 
     * @param aPlaylist
     */
    
    static void setCurrentPlaylist(final Playlist aPlaylist){
    	
    	currentPlaylist = aPlaylist;
    	
    }
    
    /**
     * Save the given playlist.
     */
    
    private void savePlaylist(final Playlist aPlaylist, final String aFilename){
    	
    	DataOutputStream outStream = null;
    	
    	// An empty or null filename or playlist reports ERROR_SAVING without touching any file.
    	if((aPlaylist == null) || (aFilename == null) || ("".equals(aFilename))){
    		
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(aFilename, null);
    		
    	}else{
    	
    		// Indicate that we are saving the playlist
    		setStatus(PlaylistStatus.SAVING);
        
	    	// Stored in the field so onStartCommand can see this loader while it saves.
	    	playlistLoader = new Playlist.PlaylistLoader(aPlaylist);
	    	
	    	if(playlistLoader != null){
	    	    		    		
	    		try{

	    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
	    		    
	    	        try{
	    	            
	    	            outStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(aFilename, Context.MODE_PRIVATE)));
	    	            
	    	            playlistLoader.write( outStream );
	    	            
	    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.SAVED;
	    	                    
	    	        }catch(final IOException e){
	    	        						
	    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
	    							
	    				// Rethrown so the outer catch reports ERROR_SAVING and no SAVED broadcast
	    				// is sent.
	    				throw e;
	    				
	    	        }finally{
	    	        
	    	        	if(outStream != null){
	    	        		
	    		            // Closing in finally releases the file even when the write failed; an
	    		            // exception from flush or close also reaches the outer catch.
	    		            try{
	    		            	outStream.flush();
	    		            }finally{
	    		            	outStream.close();
	    		            }
	    	        		
	    	        	}
	    	        	
	    	        }
	
	        		// Indicate that we have successfully saved the playlist
	        		setStatus(PlaylistStatus.SAVED);
	
	    	    	// Broadcast a message indicating the playlist has been saved
	    			final Intent anIntent = new Intent();
	    			
	    			anIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	    			anIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			
	    			// Note the name of the file so we can load the correct one
	    			anIntent.putExtra("com.galnerio.santridigital.PlaylistManager.extra.FILENAME", aFilename);
	    			
	    			broadcastManager.sendBroadcast(anIntent);
	
	    		}catch(final IOException e){
	
	    			e.printStackTrace();
	
	    			setStatus(PlaylistStatus.ERROR_SAVING);
	    			broadcastError(aFilename, null);
	    			
	    		}
		    		
	    	}
	    	
    	}

   }

    /**
     * Set the status of the inner state-machine.
     * 
     * @param aStatus
     */
    
    private void setStatus(final PlaylistStatus aStatus){
    	
        // The in-memory field and the stored preference are both updated, so other components can
        // read the status through getStatus.
        status = aStatus;
        
		// Update the shared preferences for this class
		final SharedPreferences aPrefs = getSharedPreferences("com.galnerio.santridigital.Audio498468.PlaylistManager", Context.MODE_PRIVATE);
		
		// Write the status value to our shared preferences (if possible)
		if(aPrefs != null){
			 
			final SharedPreferences.Editor anEditor = aPrefs.edit();
			 
			if(anEditor != null){
			 
				anEditor.putString("STATUS", aStatus.name());
				// commit() writes synchronously, so the status is stored before the broadcasts
				// that follow it.
				anEditor.commit();
				
			}
			
		}
		
    }
    
    /**
     * Broadcast a message that an error happened.
     * 
     * @param aFilename
     * @param aPlaylistId
     */
    
    private void broadcastError(final String aFilename, final String aPlaylistId){
    	
		// Broadcast a message indicating an error occured
		final Intent anIntent = new Intent();
		
		anIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		anIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Receivers learn the cause from the status set just before this call, so setStatus must
		// always come first.
		anIntent.putExtra("com.galnerio.santridigital.PlaylistManager.extra.STATUS", status.name());
		
		if(aFilename != null){
			
			// Note the name of the file so we can load the correct one
			anIntent.putExtra("com.galnerio.santridigital.PlaylistManager.extra.FILENAME", aFilename);
			
		}
		
		if(aPlaylistId != null){
			
			// Note the playlist id so we can load the correct one
			anIntent.putExtra("com.galnerio.santridigital.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
			
		}
		
		broadcastManager.sendBroadcast(anIntent);

    }
    
    /**
     * Returns the current playlist.
     * 
     * @return
     */
    
    static Playlist getCurrentPlaylist(){
    	
    	return currentPlaylist;
    	
    }
    
    /**
     * Helper method to determine if the playlist service is expanding a playlist.
     * 
     * @param aContext
     * @return
     */
    
    static boolean isExpanding(final ContextWrapper aContext){
    	
    	return (Audio498468_PlaylistManager.getStatus(aContext) == PlaylistStatus.EXPANDING);
    	
    }
    
    /**
     * Helper method to determine if the playlist service is either loading or expanding a playlist.
     * 
     * @param aContext
     * @return
     */
    
    static boolean isLoadingOrExpanding(final ContextWrapper aContext){
    	
    	final PlaylistStatus aStatus = Audio498468_PlaylistManager.getStatus(aContext);
    	
    	return ( (aStatus == PlaylistStatus.LOADING) || (aStatus == PlaylistStatus.EXPANDING) );
    	
    }

    /**
     * Helper method to determine if the playlist service is either saving or expanding a playlist.
     * 
     * @param aContext
     * @return
     */
    
    static boolean isSavingOrExpanding(final ContextWrapper aContext){
    	
    	final PlaylistStatus aStatus = Audio498468_PlaylistManager.getStatus(aContext);
    	
    	return ( (aStatus == PlaylistStatus.SAVING) || (aStatus == PlaylistStatus.EXPANDING) );
    	
    }
    
    /**
     * Get the local broadcast manager.
     */
    
    @Override
    public void onCreate(){
    	
    	super.onCreate();

    	broadcastManager = LocalBroadcastManager.getInstance(this);
    	
    }
    
    /**
     * Cleanup if we're shutting down.
     */
    
    @Override
    public void onDestroy(){
    	
    	// A save in progress is not marked cancelled on destroy.
    	if((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.state == Playlist.PlaylistLoader.LoaderState.LOADING) || (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.SAVING))){
    		
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
		}
    	
		if((playlistExpander != null) && ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING) || (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.SAVING))){
    		
			playlistExpander.cancel();
			
		}
		    	
    	super.onDestroy();
    	
    }
	
    /**
     * process an intent.
     */
    
    @Override
    protected void onHandleIntent(final Intent intent){
    	
    	if (intent != null) {

    		final String action = intent.getAction();
    		
    		// Each action string is the prefix plus a suffix, so it has to match
    		// getActionPrefix().
    		if( (getActionPrefix() + "action.LOAD").equals(action) ){
    			
    			setStatus(PlaylistStatus.LOADING);

	    		// Get the filename
	    		final String aFilename = intent.getStringExtra("com.galnerio.santridigital.PlaylistManager.extra.FILENAME");
	    		
	    		// Get the maximum age allowed (in milliseconds)
	    		final long aMaxAgeMillisecs = intent.getLongExtra("com.galnerio.santridigital.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

	    		Playlist aPlaylist = null;
	    		
	    		if( (aFilename != null) && (!"".equals(aFilename)) ){

		    		// Load the playlist from the specified file
		    		aPlaylist = loadPlaylist(aFilename, aMaxAgeMillisecs);

		    		// The cancelled flag is never reset, so after one CANCEL every later LOAD on
		    		// this instance reports CANCELLED_LOADING.
		    		if((cancelled) || ( (playlistLoader != null) && (playlistLoader.isCancelled()) ) || ( (playlistExpander != null) && (playlistExpander.isCancelled()) )){
		    			
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(aFilename, null);
		    			
		    			return;
		    			
		    		}
		    		
		    		if(aPlaylist != null){
						// Broadcast a message indicating the playlist has been loaded
						final Intent anIntent = new Intent();
						
						anIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						anIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set the current playlist field so we can use it, regardless of the loading/saving state
						currentPlaylist = aPlaylist;
						
						// Note the name of the file so we can load the correct one
						anIntent.putExtra("com.galnerio.santridigital.PlaylistManager.extra.FILENAME", aFilename);
						anIntent.putExtra("com.galnerio.santridigital.PlaylistManager.extra.PLAYLIST_ID", aPlaylist.id);
						
						broadcastManager.sendBroadcast(anIntent);
						
		    		}else{
		    			
		    			// Broadcast a message indicating the playlist could not be loaded
						final Intent anIntent = new Intent();
						
						anIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						anIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The status carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or the
						// LOADING set earlier if the load failed without throwing.
						anIntent.putExtra("com.galnerio.santridigital.PlaylistManager.extra.STATUS", status.name());
						anIntent.putExtra("com.galnerio.santridigital.PlaylistManager.extra.FILENAME", aFilename);
						
						broadcastManager.sendBroadcast(anIntent);
		    			
		    		}
	    		
	    		}else{
	    			
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(aFilename, null);
	    			
	    		}
	    		
    		}else{
    			
    			if( (getActionPrefix() + "action.EXPAND").equals(action) ){

    				setStatus(PlaylistStatus.EXPANDING);
    				
    				// The expand works on a reference taken here, so later changes to
    				// currentPlaylist do not affect it.
    				Playlist aPlaylist = currentPlaylist;
    				
    				if(aPlaylist != null){
    					
    					// Make a copy of the playlist id, in case the actual playlist gets changed or cleared
    					// while we are expanding it
    			        final String aPlaylistId = aPlaylist.id;

    					// Assume that the playlist will NOT be saved after expanding it
    			        boolean aSaveAfterExpanding = false;

    					// Get the resource ids for the strings we will use to expand the playlist
    					final int [] anExtraId = new int[]{
    							intent.getIntExtra("com.galnerio.santridigital.PlaylistManager.extra.FILES_RES_ID", 0),
    							intent.getIntExtra("com.galnerio.santridigital.PlaylistManager.extra.TITLES_RES_ID", 0),
    							intent.getIntExtra("com.galnerio.santridigital.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
    							intent.getIntExtra("com.galnerio.santridigital.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0),
    					};
    					
        	    		// Get the filename
        	    		final String aFilename = intent.getStringExtra("com.galnerio.santridigital.PlaylistManager.extra.FILENAME");

    					// Save after expanding only if the filename is not empty and saving was requested
    					if( (aFilename != null) && (!"".equals(aFilename)) && (intent.getBooleanExtra("com.galnerio.santridigital.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ){
    						
    						aSaveAfterExpanding = true;
    						
    					}
					
			    		Playlist anExpandedPlaylist = null;
			
			    		if(cancelled){
			    			
			    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    			broadcastError(null, aPlaylist.id);
			    			
			    			return;
			    			
			    		}else{
			    			
			    			final Resources aResources = getResources();
			    			
			    			if(aResources != null){
			    				
			    				// Stored in a field so onStartCommand and onDestroy can cancel it
			    				// from another thread.
			    				playlistExpander = new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.source);
			    		    
			    				if(playlistExpander != null){

			    					// Get the strings to use to expand the playlist
			    					final String[] aFiles = aResources.getStringArray(anExtraId[0]);
			    					final String[] aTitles = aResources.getStringArray(anExtraId[1]);
			    					final String[] aDescriptions = aResources.getStringArray(anExtraId[2]);
			    					final String[] aTrackTypes = aResources.getStringArray(anExtraId[3]);

			    					// Copy the playlist settings over to the expander
			    					playlistExpander.options = aPlaylist.options;
			    					playlistExpander.attributes = aPlaylist.attributes;
			    					playlistExpander.metadata = aPlaylist.metadata;
			    					playlistExpander.properties = aPlaylist.properties;

			    					// Expand the playlist
					        		anExpandedPlaylist = playlistExpander
					        				.expand(aFiles, aTitles, aDescriptions, aTrackTypes)
					        				.build();
			
			    				}
			    				
			    		    }
			
			    		}
			    		    		
			    		// A cancel can arrive while expand() runs, so this is checked after the
			    		// expansion and before the result is published.
			    		if((playlistExpander != null) && (playlistExpander.isCancelled())){
			    			
			    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    			broadcastError(null, aPlaylistId);
			    			
			    			return;
			    			
			    		}

		        		if(anExpandedPlaylist != null){
		        			
		        			setStatus(PlaylistStatus.EXPANDED);
		        					        					        			
		        			// Hand the playlist to the audio service
		        			AudioService.onPlaylistExpanded(anExpandedPlaylist);
	        				
		        			// Continue with the expanded playlist
		        			aPlaylist = anExpandedPlaylist;
		        				
			    			if(aPlaylist != null){
			    				    			
						    	// Broadcast a message indicating the playlist has been expanded
								final Intent anIntent = new Intent();
								
								anIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								anIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set the current playlist field so we can use it, regardless of the loading/saving state
								currentPlaylist = aPlaylist;
								
								anIntent.putExtra("com.galnerio.santridigital.PlaylistManager.extra.PLAYLIST_ID", aPlaylist.id);
								
								broadcastManager.sendBroadcast(anIntent);
								
							}
		        			
		        			// If configured to do so, and a filename was provided, then save the expanded playlist
		        			if(aSaveAfterExpanding){
		        				
		        				// The save runs after the EXPANDED broadcast, so receivers see
		        				// EXPANDED first and then SAVED or an error.
		        				savePlaylist(aPlaylist, aFilename);
		        				
		        			}
		        			
		        		}else{
		        			
			    			setStatus(PlaylistStatus.ERROR_EXPANDING);
			    			broadcastError(null, aPlaylistId);
			    			
		        		}
		        		
    				}else{
    					
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			
		    			// If there is no current playlist, then there is no playlist id to send
		    			broadcastError(null, null);
		    			
    				}
    				
    			}else{
    				
    				// SAVE persists whatever currentPlaylist holds right now, which may be null.
    				if( (getActionPrefix() + "action.SAVE").equals(action) ){

        	    		setStatus(PlaylistStatus.SAVING);
        				
        	    		// Save the current playlist
        	    		final Playlist aPlaylist = currentPlaylist;
        	    		
        	    		// Get the filename to save it to
        	    		final String aFilename = intent.getStringExtra("com.galnerio.santridigital.PlaylistManager.extra.FILENAME");
        				
        	    		savePlaylist(aPlaylist, aFilename);
                        		        				
        			}else{
	    				
        				if( (getActionPrefix() + "action.CANCEL").equals(action) ){
        					
        					// Currently, nothing to do... onStartCommand does it all
        					
        				}
        				
    				}
    				
    			}
    			
    		}
    		
        }

    }
    
    /**
     * Cancel any loading or expanding in progress.
     */
    
    @Override
    public int onStartCommand(final Intent aIntent, final int flags, final int startId){
    	
    	// CANCEL is handled here on the main thread, because onHandleIntent runs only after the
    	// current intent finishes.
    	if( (aIntent != null) && ( (getActionPrefix() + "action.CANCEL").equals(aIntent.getAction()) ) ){

    		// Tell other methods that might be running that we cancelled the loading of the playlist
    		cancelled = true;
    		   		
    		// Generically try to cancel both the playlist loader and playlist expander (if they
    		// exist)

    		if(playlistLoader != null){
    			
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			
    		}

    		if(playlistExpander != null){
    			
    			playlistExpander.cancel();
    			
    		}
    		
    		// The worker may finish its current intent before it stops; the cancel flags are what
    		// end the loading or expanding early.
    		stopSelf();

    	}

    	// The CANCEL intent is still queued, so it later reaches onHandleIntent, where it does
    	// nothing.
    	return( super.onStartCommand(aIntent, flags, startId) );

    }
    
}
