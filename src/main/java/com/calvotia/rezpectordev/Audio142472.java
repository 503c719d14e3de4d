/*
 * Runs a music player screen: a list of tracks from one playlist, a toolbar strip with play,
 * pause, previous, next, shuffle and repeat controls, and a seek bar, all kept in step with a
 * bound playback service and a bound download cache service. onStart binds both services and
 * registers four broadcast receivers; onStop saves an expandable playlist, cancels the cache sync
 * task, unbinds the services and unregisters the receivers. The playlist is either built from
 * resource arrays or loaded and expanded by a playlist manager service, whose broadcasts replace
 * the shared playlist field and reconcile it with the playback service. Shuffle and repeat choices
 * are stored in shared preferences and copied into the local playlist, the service's playlist and
 * the indicator icons. Track context menus lead to sound setting after permission checks, sharing,
 * cache actions, and a track info dialog filled by background tasks.
 */
package com.calvotia.rezpectordev;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for its own toolbar buttons and as both the track click and the track
 * menu listener that refreshList hands to AudioListAdapter, so list rows call back into
 * onTrackClick and onCreateTrackContextMenu here.
 */
public class Audio142472 
						extends AndromoActivity
						implements
						View.OnClickListener, 
						AudioListAdapter.TrackClickListener, 
						AudioListAdapter.TrackMenuListener
{
	// Permission request codes
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;
	/**
	 * Used only with startActivityForResult for the write-settings screen. It differs from codes 1
	 * to 3, which requestFileSaveAccess also uses as requestPermissions codes, so onActivityResult
	 * reacts only to the settings screen's return.
	 */
	private static final int PERMISSION_REQUEST_SYSTEM_FILE_MANAGE = 50;
	
	// Context menu groups
	private static final int RINGTONE_GROUP_ID = 1;
	/**
	 * Each context menu entry is added with one of these as its group and the track index as its
	 * item ID; onContextItemSelected switches on the group and reads the index back from
	 * getItemId.
	 */
	private static final int NOTIFICATION_GROUP_ID = 2;
	private static final int ALARM_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	private static final int TRACK_INFO_GROUP_ID = 6;
	/**
	 * Groups 11 to 19 are matched in onContextItemSelected but not added by
	 * onCreateTrackContextMenu itself, which leaves the cache entries to
	 * AudioListAdapter.addCacheEntries.
	 */
	private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
	private static final int DOWNLOAD_GROUP_ID = 12;
	private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int PLAY_REQUEST_GROUP_ID = 14;
	private static final int PLAY_NOW_GROUP_ID = 15;
	private static final int PAUSE_GROUP_ID = 16;
	private static final int STOP_PLAYING_GROUP_ID = 17;
	private static final int REWIND_GROUP_ID = 18;
	private static final int DELETE_CACHED_ITEM_GROUP_ID = 19;
	
	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	// Globals
	protected RecyclerView recyclerView;
	/**
	 * Its first completely visible position is stored as listIndex in onPause, and refreshList
	 * scrolls back to that position.
	 */
	protected LinearLayoutManager layoutManager;
	
	// Values for permission requests
	private int pendingPermissionRequest = -1;
	/**
	 * Both are -1 when no ringtone, notification or alarm request is waiting. They carry the
	 * request code and the track index across the confirm dialog, the write-settings screen and
	 * the permission result callback, and each path that ends the request resets both.
	 */
	private int pendingTrackIndex = -1;
	
	// Activity variables
	private String statusText;
	/**
	 * One Toast is made on first use by showToast and reused afterwards, with its text replaced
	 * before each show.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * The two tints start equal; applyColorTheme recomputes both, and the shuffle and repeat
	 * indicators switch between them to show whether their mode is on.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;
	/**
	 * Set when the playback service connects and nulled only in onDestroy, so after onStop it can
	 * still refer to the service while serviceBound is false.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from bindService's return value in onStart, before any connection arrives, so it records
	 * that a bind was requested; onStop unbinds when it is set, and onServiceDisconnected clears
	 * it.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The playlist shown in the list. It is replaced by the playlist manager's broadcasts, and by
	 * the service's own instance in onServiceConnected when the two match.
	 */
	private Playlist playlist;
	private boolean serviceBound = false;
	/**
	 * Set whenever bindService is called for playback, in onStart or in playTrackAt, and cleared
	 * only in onStop, which keeps onStart from binding a second time while a connection is still
	 * on its way.
	 */
	private boolean serviceStarted = false;
	/**
	 * Each of these flags gates both adding its context or options menu entry and acting on the
	 * entry when it is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Set when refresh progress is requested before onCreateOptionsMenu has found the refresh
	 * item; that method then shows the spinner. It is saved in the instance state, so a spinner
	 * requested before recreation is shown again afterwards.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists set
	 * it.
	 */
	private boolean needRefreshAction;
	/**
	 * When set, the next service connection or refreshList with a service starts track 0 and
	 * clears it; onCreate resets it to false.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	/**
	 * The result of Playlist.isExpandable for the track type and file arrays. It chooses between
	 * loading the playlist file and building from resources in onCreate, and gates saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Holds the visibility that the next blink tick applies to the current time text.
	 */
	private boolean blinkOn = false;
	/**
	 * Created during construction of the activity on the main thread, so runnables posted to it
	 * run on the main thread.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	private MenuItem refreshMenuItem;
	/**
	 * The running cache sync task; onStop cancels it, and each cache service connection starts a
	 * new one.
	 */
	private CacheStatusTask infoLoadTask;
	private CacheHandle expandTask;
	
	// Current track info
	int trackInfoScrollY;
	/**
	 * The track info dialog's text. showTrackInfo writes these fields, onPrepareDialog reads them,
	 * and onSaveInstanceState stores them so the dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null while the progress dialog's lookup
	 * runs, is saved under GettingTrackInfo, and is cleared when the lookup ends or is cancelled.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The lookup task behind the progress dialog; cancelling that dialog or destroying the
	 * activity cancels it.
	 */
	InfoTask infoTaskRunner;
	boolean showingTrackInfo;
	/**
	 * Saved under LastBad7Html. While it equals a live stream's URL, the info lookup skips the
	 * metadata fetch for that stream and shows empty stream info.
	 */
	volatile String lastBadUri;
	
	// Preferences
	private PlayerMode streamType = PlayerMode.STREAM;
	/**
	 * -1 until onCreate asks LocaleUtils for the app name resource, which share texts fall back on
	 * when there is no track text.
	 */
	int appNameResId = -1;
	
	// Orientation
	private int rotation = -1;
	
	// Other variables
	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // LocalBinder exposes the service through serviceRef; the cast holds only for services
            // bound with this connection.
            LocalBinder localBinder = (LocalBinder) binder;
            audioService = (AudioService) localBinder.serviceRef.get();
            serviceBound = true;
            // With the service now known, the seek bar is enabled and filled and, if playing, its
            // once-a-second updates start.
            updateSeekBar();

            // A service that is paused on this screen's playlist gets the same blinking time text
            // that a Paused broadcast would start.
            if (isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkController != null)
                {
                    blinkController.start();
                }
            }

            // Three cases: a service with no tracks takes our playlist without autoplay; a service
            // holding a matching playlist keeps its own instance, which this screen adopts and
            // gives to the adapter so the list shows the service's state; any other playlist in
            // the service is left alone.
            if (playlist != null && audioService != null)
            {
            	Playlist currentPlaylist = audioService.getPlaylist();
            	if (currentPlaylist == null || currentPlaylist.size() == 0)
            	{   		
            		audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
            	}
            	else if (playlist.matches(currentPlaylist))
            	{
            		// From here on both sides share one playlist object, so index or mode changes
            		// made on either side are seen by the other.
            		playlist = currentPlaylist;
            		
            		audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
            		
            		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(currentPlaylist);
                    }
            	}
                
                // A pending refresh starts the first track once a playlist and the service are
                // both known, and is consumed here.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            
            // The indicators follow the saved preferences rather than the service, matching what
            // onPrepareOptionsMenu checks in the menu.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // audioService is left set; only serviceBound records the loss, so
            // isPlayingOurPlaylist can still consult the old service.
            serviceBound = false;
        }
    };
	
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
    	@Override
    	public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            LocalBinder localBinder = (LocalBinder) binder;
            // The same LocalBinder pattern as the playback connection, here giving the cache
            // service.
            audioCacheService = (AudioCacheService) localBinder.serviceRef.get();
            cacheServiceBound = true;
            // Points the cache service at this screen's own cache file; this comes before
            // CacheStatusTask starts because that task reads entries from the cache service.
            audioCacheService.switchCacheFile("Audio142472_cache.dat");
            // The adapter exists only if refreshList already ran; otherwise refreshList passes the
            // cache service in when it creates the adapter.
            if ((recyclerView != null) && (recyclerView.getAdapter() != null))
            {
                ((AudioListAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            // Each connection starts a fresh sync task. host is set before execute because
            // doInBackground reads the host's fields straight away.
            infoLoadTask = new CacheStatusTask();
            infoLoadTask.host = Audio142472.this;
            infoLoadTask.execute();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // expandTask is cleared together with the cache binding it came from.
            expandTask = null;
        }
    };
    
    // Blinks the current time text while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
    	@Override
    	public final void run()
    	{
    		// Each call flips the text between visible and invisible; BlinkTimer controls how
    		// often it is called and when it stops.
    		if (currentTimeView != null)
    		{
    			if (blinkOn)
    			{
    				currentTimeView.setVisibility(View.VISIBLE);
    			}
    			else
    			{
    				currentTimeView.setVisibility(View.INVISIBLE);
    			}
    			// Toggled after use, so calls alternate: shown, hidden, shown, and so on, with
    			// blinkOn always naming the next state.
    			blinkOn = !blinkOn;
    		}
    	}
    });
    
    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
    	@Override
    	public final void run()
    	{
    		// Without the service there is nothing to read, and returning without a repost ends
    		// the update loop.
    		if (audioService != null)
    		{
    			if (seekBar != null)
    			{
    				int currentPosition = audioService.getPosition();
    				// getPosition returns -1 when there is no position; the -1 is still passed to
    				// the bar and the time text shows 0:00.
    				if (currentPosition != -1)
    				{
    					seekBar.setProgress(currentPosition);
    					setCurrentTimeText(TimeFormat.format(currentPosition));
    				}
    				else
    				{
    					seekBar.setProgress(currentPosition);
    					setCurrentTimeText("0:00");
    				}
    				
    				// The runnable reposts itself only while playing, so a pause or stop ends the
    				// loop; updateSeekBar starts it again on the next Playing state.
    				if (audioService.isPlaying())
    				{
    					seekBar.postDelayed(Audio142472.this.progressUpdater, 1000l);
    				}
    			}
    		}
    	}
    };
    
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent screen is decided by the shared static checker for the
		// material theme.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * -1 means no swatch colour: the active tint then becomes the toolbar theme's text colour, or
	 * stays as it was when the theme attribute is missing. The inactive tint starts equal to the
	 * active one and, when a toolbar theme exists, becomes its secondary text colour derived from
	 * the active tint. Play, pause, previous, next, title and time texts take the active tint,
	 * while the shuffle and repeat icons start inactive and are switched later by their indicator
	 * methods.
	 */
	private void applyColorTheme(int toolbarColor)
	{
		if (toolbarColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				Context context = ThemeUtils.obtainStyle(this, toolbarTheme);
				this.activeTint = ThemeUtils.getTextColor(context);
			}
		}
		else
		{
			this.activeTint = toolbarColor;
		}
		// Without a toolbar theme the inactive tint stays equal to the active tint, so on and off
		// indicators look the same.
		inactiveTint = activeTint;
		
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			Context context = ThemeUtils.obtainStyle(this, toolbarTheme);
			this.inactiveTint = ThemeUtils.getSecondaryTextColor(context, activeTint);
		}
		
		ImageView playIndicator = (ImageView) findViewById(R.id.play);
		if (playIndicator != null)
		{
			playIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
		if (pauseIndicator != null)
		{
			pauseIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(activeTint);
		}
		
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(activeTint);
		}
		
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		// Shuffle and repeat start with the inactive tint; onServiceConnected and the mode setters
		// apply the real state afterwards.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(activeTint);
		}
	}	

	/**
	 * Builds the text for listening_to. For example, title "Song", album "A", year "2001" gives
	 * "Song (A, 2001)". Title "Song" with only an artist "B" gives "Song (B)". A shareable item
	 * then gets " " plus its URL. Without a title, the URL alone is used. With neither, or a null
	 * item, the text is empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String songTitle = "";
		
		// A null item leaves the text empty, which the final step turns into an empty result.
		if (item != null)
		{
			songTitle = item.title;
			if (songTitle != null && songTitle.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				
				// Only the present parts go inside the parentheses, joined by ", " in the order
				// album, artist, year; with none present no parentheses are added.
				if (haveAlbum || haveArtist|| haveYear)
				{
					songTitle += " (";
					
					if (haveAlbum)
					{
						songTitle += album;
						if (haveArtist)
						{
							songTitle += ", " + artist;
						}
						if (haveYear)
						{
							songTitle += ", " + year;
						}
					}
					else if (haveArtist)
					{
						songTitle += artist;
						if (haveYear)
						{
							songTitle += ", " + year;
						}
					}
					else if (haveYear)
					{
						songTitle += year;
					}
					
					songTitle += ")";
				}
				
				// The URL is appended only for items with a URI, after a single space.
				if (item.hasUri())
				{
					if (songTitle.length() > 0)
					{
						songTitle += " ";
					}
					songTitle += item.uri;
				}
			}
			else
			{
				// With no title, the URL alone is the text, or the empty string when the item has
				// no URL.
				String url = item.uri;
				if (url == null || url.length() <= 0)
				{
					url = "";
				}
				else
				{
					url = item.uri;
				}
				
				songTitle = url;
			}
		}
		
		// An empty text skips the listening_to wrapper, so callers can test for length 0 and fall
		// back to the app name.
		String stationName = (songTitle.length() == 0) ? "" : getString(R.string.listening_to, songTitle);
		return stationName;
	}
	
	/**
	 * Asks the playlist manager service to read the playlist JSON file named here.
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts sent
	 * under the same action prefix. onCreate passes one day, or 0 when an info dialog was open or
	 * loading; onRestart passes one day.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// The explicit component means only Audio142472_PlaylistManager receives the request,
		// whatever the action string.
		Intent intent = new Intent("com.calvotia.rezpectordev.Audio142472.PlaylistManager.action.LOAD", null, this, Audio142472_PlaylistManager.class);
		intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", "Audio142472_playlist.json");
		intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
	/**
	 * The preference wins. With a preferences object present, a missing key yields OFF, so the
	 * playlist and service fallbacks below are reached only when getSharedPreferences returns
	 * null. A stored name that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		
		// A named preferences file, open to any code using the same name, unlike getPreferences in
		// savePlaylistState and refreshList, which is private to this activity class.
		SharedPreferences preferences = getSharedPreferences("com.calvotia.rezpectordev.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null)
		{
			
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}

	/**
	 * The same rules as loadRepeatMode: a missing key reads as SEQUENTIAL, and only a null
	 * preferences object reaches the playlist or service fallback.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences preferences = getSharedPreferences("com.calvotia.rezpectordev.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
				
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * Sets the mode on this screen's playlist and on the service's playlist, then updates the
	 * indicator, stores the preference and shows the optional toast. Turning shuffle on reshuffles
	 * the local playlist; the service's playlist is reshuffled only when there is no local
	 * playlist or hasSameOrder reports a different order. A null or empty text shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		if (audioService != null)
		{
			Playlist backgroundPlaylist = audioService.getPlaylist();
			if (backgroundPlaylist != null)
			{
				backgroundPlaylist.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				{
					// When the service holds our very playlist object it was shuffled just above,
					// and this check is what keeps it from being shuffled twice.
					if (playlist == null || !backgroundPlaylist.hasSameOrder(playlist))
					{
						backgroundPlaylist.shuffle();
					}
				}
			}
		}
		
		// The indicator changes even when neither playlist exists, so the icon always matches the
		// stored preference.
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences preferences = getSharedPreferences("com.calvotia.rezpectordev.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes the preference before returning, so loadShuffleMode on the next
				// toggle reads the new value.
				editor.commit();
			}
		}
		
		if (text != null && text.length() > 0)
		{
			showToast(text);
		}
	}
	
	/**
	 * Unlike shuffle, the service is told through setRepeatMode rather than by editing its
	 * playlist's field. Indicator, preference and toast follow in the same order as in
	 * setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences preferences = getSharedPreferences("com.calvotia.rezpectordev.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (text != null && text.length() > 0)
		{
			showToast(text);
		}
	}
	
	/**
	 * Creates the adapter on first use, passing this activity as context and as both listeners,
	 * together with the cache service, which may still be null until cacheConnection supplies it.
	 * Later calls only swap the playlist in. The list then scrolls to the saved listIndex, and a
	 * pending refresh may start the first track.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
	        if (recyclerView.getAdapter() == null)
	        {    
	            recyclerView.setAdapter(new AudioListAdapter(this,
	                                    						this, 
	                                    						this, 
	                                    						playlist, 
	                                    						R.layout.audio_list_row_audio142472,
	                                    						audioCacheService));
	        }
	        else
	        {
	            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
	            if (adapter != null)
	            {
	                adapter.setPlaylist(playlist);
	            }
	        }
	        
	        // Per-activity preferences, written by savePlaylistState; a missing listIndex scrolls
	        // to the top.
	        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	        if (preferences != null)
	        {
	            int listPosition = preferences.getInt("listIndex", 0);
	            if (layoutManager != null)
	            {
	                layoutManager.scrollToPosition(listPosition);
	            }    
	        }
	        
	        if (refreshPending && playlist != null && audioService != null)
	        {
	        	boolean isOurPlaylist = playlist.matches(audioService.getPlaylist());
	            // && binds tighter than ||, so a stopped service always starts track 0, a paused
	            // one only when it holds a different playlist, and a playing one never;
	            // refreshPending is cleared in every case.
	            if (audioService.isStopped() || audioService.isPaused() && !isOurPlaylist)
	            {
	                playTrackAt(0);
	            }
	            refreshPending = false;
	        }
		}
	}
	
	/**
	 * The playlist travels through the manager's static current-playlist slot, which must be set
	 * before startService; only the file name goes in the intent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.calvotia.rezpectordev.Audio142472.PlaylistManager.action.SAVE", null, this, Audio142472_PlaylistManager.class);
		intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", "Audio142472_playlist.json");
		Audio142472_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Stores the list position, and the player state and current index when a playlist exists. A
	 * -1 from findFirstCompletelyVisibleItemPosition, as when no row is fully visible, is stored
	 * as 0. Without a layout manager nothing is written.
	 */
	private void savePlaylistState()
	{
	    if (layoutManager != null)
	    {
	    	int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (pos == -1)
	        {
	            pos = 0;
	        }
	        
	        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	        if (preferences != null)
	        {
	            SharedPreferences.Editor editor = preferences.edit();
	            if (editor != null)
	            {
	                // commit writes synchronously, so the value is on disk before the activity
	                // goes further into the background.
	                editor.putInt("listIndex", pos);
	                if (playlist != null)
	                {
	                    editor.putString("playerState", playlist.playerState.name());
	                    editor.putInt("currentTrack", playlist.getCurrentIndex());
	                }
	                editor.commit();
	            }
	        }
	    }
	}
	
	/**
	 * Seeds the manager's current playlist with a builder result that carries the id, stored modes
	 * and owner class but no fromResources call, then passes the resource array IDs so the manager
	 * can build the tracks. The spinner starts at once; PLAYLIST_EXPANDED hides it, and so does an
	 * ERROR broadcast with status ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.calvotia.rezpectordev.Audio142472.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio142472_PlaylistManager.class);
		
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio142472/playlist_604878_417767_142472";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = loadShuffleMode();
		playlistBuilder.repeatMode = loadRepeatMode();
		playlistBuilder.ownerClassName = this.getClass().getName();
		
		// Set before the intent is sent, since this static slot is the only route by which the
		// builder's id and modes reach the manager.
		Audio142472_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio142472_track_files);
		intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio142472_track_titles);
		intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio142472_track_descriptions);
		intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio142472_track_types);
		intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", "Audio142472_playlist.json");
		
		// Save the expanded playlist to the same file it is loaded from
		intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		showRefreshProgress();
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index with an item,
	 * not a live stream, and for the ringtone type a phone radio. Only then does
	 * SetRingtoneService receive the item, the playlist folder and the type. Each failure shows a
	 * long toast; messages that name the type use getRingtoneTypeName, which throws for anything
	 * other than the three RingtoneManager types.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType)
	{
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
	    {
	        if (playlist != null)
	        {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
	
	            if (item != null)
	            {
	                if (item.type.isLiveStream())
	                {   
	                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	                }
	                else
	                {
	                    // isGsmPhone is false only for PHONE_TYPE_NONE, so a device without a
	                    // phone radio can still set notification and alarm sounds but not the
	                    // ringtone.
	                    if (!isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
	                    {
	                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	                    }
	                    else
	                    {
	                    	Intent intent = new Intent(this, SetRingtoneService.class);
	                    	intent.putExtra("com.calvotia.rezpectordev.SetRingtoneService.AUDIO_ITEM", item);
	                    	intent.putExtra("com.calvotia.rezpectordev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	                    	intent.putExtra("com.calvotia.rezpectordev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	                        startService(intent);
	                    }
	                }
	            }
	            else
	            {
	                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
	        }
	        else
	        {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();    
	        }
	    }
	    else
	    {
	        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * Looks the seek bar up again on every call, because onStop nulls the field. The bar is
	 * enabled only while the service holds this screen's playlist; then it is filled from the
	 * service's duration and position, given a fresh change listener, and the play and pause
	 * buttons are set. In every other case the bar is disabled.
	 */
	private void updateSeekBar()
	{
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingOurPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
	                // The title is taken from the service only when trackTitleView is null, as
	                // after playTrackAt or onStop clears it; setTrackTitleText caches the view
	                // again, so later titles come from broadcasts.
	                if (trackTitleView == null)
	                {
	                	setTrackTitleText(audioService.getNowPlayingText());
	                }
                    
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
	                    setCurrentTimeText("0:00");
                    }
                    
                    // A duration of -1 shows 0:00; otherwise TimeFormat formats the duration, and
                    // it also becomes the bar's maximum above.
                    int totalLength = audioService.getDuration();
                    if (totalLength != -1)
                    {
                        setTotalTimeText(TimeFormat.format(totalLength));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    
                    // Starts the once-a-second updater; progressUpdater keeps itself going only
                    // while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000l);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            
                // The listener is replaced on each call; it reads audioService when called, not
                // when it is set.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	            {
	                @Override
	                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	                {
	                    // Only user drags seek; setProgress calls from the updater and from
	                    // broadcasts arrive with fromUser false and are ignored.
	                    if (fromUser && audioService != null)
	                    {
	                        // When the service plays another playlist, a drag moves only the time
	                        // text and leaves the other playback alone.
	                        if (isPlayingOurPlaylist())
	                        {
	                            audioService.seekTo(progress);
	                        }
	                        setCurrentTimeText(TimeFormat.format(progress));
	                    }
	                }
	
	                @Override
	                public void onStartTrackingTouch(SeekBar seekBar)
	                {
	                }
	
	                @Override
	                public void onStopTrackingTouch(SeekBar seekBar)
	                {
	                }
	            });
                
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else             
            {
            	seekBar.setEnabled(false);
            }
        }
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * The view is looked up once and cached; onStop leaves this cache in place, unlike the title
	 * and the seek bar.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	private void setTrackTitleText(String text)
	{
		// statusText is kept even when no view is found, so the text is saved in the instance
		// state and shown again by onCreate.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * True when the URL differs from the last stream URL whose status page was bad. A null
	 * URL always counts as not new.
	 */
	private boolean isNewUri(String uri)
	{
		return uri != null && !uri.equals(lastBadUri);
	}

	/**
	 * Clears the lookup state at once, then posts the dialog work to the handler so it runs on the
	 * main thread whichever thread calls. The progress dialog is removed, the info fields are
	 * filled, and the info dialog is shown. With stream info, the title gains the stream's song
	 * title and a stream block lists status, listeners, peak, maximum and bitrate; with none, only
	 * the item's title and description are filled.
	 */
	void showTrackInfo(final AudioItem currentItem, final StreamInfo si)
	{
		infoTaskRunner = null;
		pendingInfoItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog discards the progress dialog, so the next lookup's showDialog
					// builds a new one and onPrepareDialog runs again.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String newline = System.getProperty("line.separator");
					String current = "";
					String listeners = "";
					
					// Compared by reference with StreamInfo.empty(), which showTrackInfo's callers
					// in this file pass when there is nothing to show.
					if (si != null && si != StreamInfo.empty())
					{
						// For example, item title Radio and song title Tune give Radio, a blank
						// line, then Tune; an empty song title leaves just Radio.
						if (si.getSongTitle().length() > 0)
						{
							trackInfoTitle = currentItem.title + newline + newline + si.getSongTitle();
						}
						else
						{
							trackInfoTitle = currentItem.title;
						}
						
						// Any non-zero serverStatus reads as online; only 0 reads as offline.
						if (si.serverStatus != 0)
						{
							current = getString(R.string.metadata_status_online);
						}
						else
						{
							current = getString(R.string.metadata_status_offline);
						}
						
		                int currentListeners = si.currentListeners;
		                int currentUnique = si.uniqueListeners;
		                int peakListeners = si.peakListeners;
		                int maxListeners = si.maxListeners;
		                // The stream block reads: status line, then current and unique listeners,
		                // peak, maximum, each ending in a newline, with the bitrate last and no
		                // trailing newline.
		                listeners = 
		                        getString(R.string.metadata_current_listeners, 
		                								currentListeners, 
		                								currentUnique)
		                								+ newline;
		                
		                listeners += 
		                        getString(R.string.metadata_peak_listeners, 
		                								peakListeners) 
		                								+ newline;
		                listeners += 
		                        getString(R.string.metadata_max_listeners, 
		                								maxListeners) 
		                								+ newline;
		                
		                int bitrate = si.bitrate;
		                listeners += 
		                        getString(R.string.metadata_bitrate, 
		                								bitrate);
		                
		                trackInfoShoutcast = current + newline + listeners;
					}
					else
					{
						trackInfoTitle = currentItem.title;
						trackInfoShoutcast = "";
					}
					
					// Artist, album and year are cleared on every path, so onPrepareDialog hides
					// those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					
					trackInfoDescription = currentItem.description;
		
					// Each new info dialog starts scrolled to the top; only a saved instance state
					// brings back another offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUri(currentItem.uri);
				}
			});
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing this screen's playlist,
	 * so a service playing another playlist shows play here. Both buttons are looked up lazily and
	 * cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isOurPlaylist = isPlayingOurPlaylist();
		if (isPlaying && isOurPlaylist)
		{
			if (playButton == null)
			{
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null)
			{
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null)
			{
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (playButton == null)
			{
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null)
			{
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null)
			{
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null)
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL and any
	 * other mode restore the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * ONE_TRACK swaps to the repeat-one icon, so every other case sets the plain repeat icon back
	 * before tinting; ALL_TRACKS is active, OFF and any other mode inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
    
	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				return getString(R.string.ringtone);
			}
			
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return getString(R.string.notification_sound);
			}

			case RingtoneManager.TYPE_ALARM:
			{
				return getString(R.string.alarm_sound);
			}
			
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
	}
	
	/**
	 * False when the service or the playlist is missing; otherwise Playlist.matches between our
	 * playlist and the service's decides.
	 */
	private boolean isPlayingOurPlaylist()
	{
		return audioService != null && playlist != null ? playlist.matches(audioService.getPlaylist()) : false;
	}
	
	// Permission-handling methods
	private boolean canWriteSettings()
	{
		// Below API 23 (M) there is no runtime write-settings grant, so true is returned.
		boolean canWrite = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}
	
	/**
	 * The request code is kept in pendingPermissionRequest and the track index in
	 * pendingTrackIndex. The system settings screen returns through onActivityResult with
	 * PERMISSION_REQUEST_SYSTEM_FILE_MANAGE. Any answer other than the positive button, or a
	 * cancel, resets both to -1.
	 */
	private void requestWriteSettingsAccess(int type, int position)
	{
		pendingPermissionRequest = type;
		pendingTrackIndex = position;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The package URI selects this app in the system write-settings
								// screen; the result comes back to onActivityResult.
								Intent settings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settings.setData(Uri.parse("package:com.calvotia.rezpectordev"));
								startActivityForResult(settings, PERMISSION_REQUEST_SYSTEM_FILE_MANAGE);
								break;
							}
							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Cancel and any other button drop the waiting request.
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	/**
	 * Any phone type other than NONE counts as a phone, and a missing TelephonyManager counts as a
	 * phone too.
	 */
	private boolean isGsmPhone()
	{
		boolean isGsm = true;
		
		TelephonyManager tmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tmgr != null && tmgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			isGsm = false;
		}
		
		return isGsm;
	}
	
	/**
	 * Request codes 1 to 3 double as the requestPermissions code, so onRequestPermissionsResult
	 * can map the grant back to ringtone, notification or alarm. The track index waits in
	 * pendingTrackIndex until then.
	 */
	private void requestFileSaveAccess(int type, int position)
	{
		pendingPermissionRequest = type;
		pendingTrackIndex = position;
		
		// Three outcomes: no grant and a rationale needed, shown through the confirm dialog first;
		// no grant otherwise, asked for directly; or already granted, acted on at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// pendingPermissionRequest, still equal to type here, is
										// the request code, which onRequestPermissionsResult maps
										// back to the sound type.
										ActivityCompat.requestPermissions(Audio142472.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
										break;
									}
									
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});

			}
            else
            {
            	// Without a rationale the system permission dialog is requested directly, with the
            	// type as request code.
            	ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
		}
		else
		{
			// Already granted: the sound is set now, and the pending pair is cleared because no
			// permission callback will follow.
			switch (pendingPermissionRequest)
			{
				case PERMISSION_REQUEST_SET_RINGTONE:
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case PERMISSION_REQUEST_SET_NOTIFICATION:
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case PERMISSION_REQUEST_SET_ALARM:
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
					
				default:
					break;
			}
			
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; a back press
	 * or a touch outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        
        Dialog dialog = builder.create();
        dialog.show();
	}

	/**
	 * Before onCreateOptionsMenu has found the refresh item, the request is only remembered in
	 * startProgressWhenReady; once the item exists its action view becomes the indeterminate
	 * progress layout.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
	        MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
	        startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		
		// Cleared in both cases so a later onCreateOptionsMenu does not start the spinner again.
		startProgressWhenReady = false;
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// The Toast is made once with empty text and reused; null or empty text never reaches
			// it.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Marks the index current in our playlist, gives the playlist to the service, and sends a play
	 * intent with the index. Without an adapter item at that index, or without the service, only
	 * the current index moves. The first play may have to bind the service; the connection then
	 * fills the seek bar.
	 */
	private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
        	// Our playlist replaces whatever the service held, with autoplay off and start
        	// position 0, before the play intent names the index.
        	audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.calvotia.rezpectordev.extra.TRACK_INDEX", index);
            
            startService(serviceIntent);
            
            // Clearing trackTitleView makes the next updateSeekBar take the title from the
            // service's now-playing text.
            trackTitleView = null;
            // When not yet bound, binding uses the same play intent and onServiceConnected runs
            // updateSeekBar; when bound, the bar is refreshed now.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }
	
	// Hands a newly loaded playlist to the service, keeping the current track where possible
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		// With no service or no new playlist nothing changes. Without an old playlist the new one
		// is set directly.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.sync();
				// When the service's playlist is not sameAs ours, the new playlist must match it;
				// the current index is then carried over so playback stays on the same track.
				if (!oldPlaylist.sameAs(playlist))
				{
					// A different playlist in the service is left alone: returning here skips
					// setPlaylist.
					if (!oldPlaylist.matches(newPlaylist))
					{
						return;
					}
					
					int index = oldPlaylist.getCurrentIndex();
					// The old index is kept when its item is still the service's current item. For
					// example, old index 3 still playing stays 3; if the old index is -1 or now
					// names another item, the playing item is looked up, first as an item and then
					// by URI, say at 5 in the new list.
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					
					// An index of -1, or one outside the new list, leaves the new playlist's own
					// current index.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The new playlist takes the player state whenever the service had a playlist, so
				// rows can show playing or paused.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	// Overridden methods
	@Override
	public final void onTrackClick(int index)
	{
		// Negative indexes, which RecyclerView uses for NO_POSITION, are ignored.
		if (index >= 0)
		{
			playTrackAt(index);
		}
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
	{
		// -1 means no swatch, and the controls strip keeps its background.
		if (swatchColor != -1)
		{
     	   toolbarColor = swatchColor;
   	   
		   LinearLayout layoutContainer = (LinearLayout) findViewById(R.id.music_controls);
		   if (layoutContainer != null)
		   {
			   layoutContainer.setBackgroundColor(toolbarColor);
		   }
		}

		// bodyTextColor goes through as is; a -1 there makes applyColorTheme use the toolbar
		// theme's text colour.
		applyColorTheme(bodyTextColor);
	}
	   
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    switch (requestCode)
	    {
	    	case PERMISSION_REQUEST_SYSTEM_FILE_MANAGE:
	        {
	        	// The decision rests on canWriteSettings rather than resultCode. If the grant now
	        	// exists and a request is waiting, the storage permission step continues with it;
	        	// otherwise the request is dropped.
	        	if (canWriteSettings())
	        	{
	        		if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
	        		{
	        			requestFileSaveAccess(pendingPermissionRequest, pendingTrackIndex);
	        		}
	        	}
	        	else
	        	{
	        		pendingPermissionRequest = -1;
	    			pendingTrackIndex = -1;
	        	}
	        		
	            break;
	        }
	    }
	    
	    // Every request code, this one included, is passed on to super afterwards.
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
    /**
     * Codes 1 to 3 map back to the three sound types. An empty grantResults counts as denied. The
     * pending pair is cleared for every code, including codes passed on to super.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {    
        switch (requestCode)
        {
	        case PERMISSION_REQUEST_SET_RINGTONE:
	        {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        
	        case PERMISSION_REQUEST_SET_NOTIFICATION:
	        {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        
	        case PERMISSION_REQUEST_SET_ALARM:
	        {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	        
	        default:
	        {
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	        }
        }
        
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    } 
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Order matters: the toolbar controls are inflated from their stub before their buttons are
	 * looked up and given this activity as listener, and the list is set up before any refreshList
	 * call needs recyclerView. Saved state restores the dialog fields, status text and menu flags.
	 * The playlist then comes from the manager's in-progress playlist, from a load of the saved
	 * file for expandable playlists, or from a direct build from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio142472_activity_title);
        
        // Add player controls to toolbar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null)
	    {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root ID instead of replacing it with the
			// stub's ID.
			stub.setInflatedId(ViewStub.NO_ID);
        
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
	    }
			
        // The fields are null on a fresh instance, so these lookups find the buttons just inflated
        // from the stub.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
            playButton.setOnClickListener(this);
		}
			
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
            pauseButton.setOnClickListener(this);
		}

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
		
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }
		
		// Set up RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when only row contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    	
        if (appNameResId == -1)
        {
        	appNameResId = LocaleUtils.getAppNameResId(this);
        }

		boolean savedShowingTrackInfo = false;
		boolean savedGettingTrackInfo = false;
		
		if (savedInstanceState != null)
		{
			// The chained assignment restores the field and keeps a local copy for the playlist
			// load choice below.
			savedShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUri = savedInstanceState.getString("LastBad7Html");
			
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a lookup was under way; here it only marks that a lookup was
			// running, which changes the file load's max age below.
			savedGettingTrackInfo = pendingInfoItem != null;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			// Only present when the info dialog was showing at save time; otherwise 0.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown again before any service broadcast arrives.
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}
			
			// Restored together so onCreateOptionsMenu keeps the refresh item and restarts the
			// spinner as before recreation.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		refreshPending = false;

		// If we have an existing instance of the PlaylistManager, use it.
        // If not, we load from the playlist file, or build the playlist from resources.
		if (Audio142472_PlaylistManager.isLoading(this))
		{
			// The manager's playlist shows until its broadcast brings the one it is working on.
			playlist = Audio142472_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				refreshList();
			}
	        // Only a fresh start computes the flags here; after recreation the restored values
	        // stand.
	        if (savedInstanceState == null)
	        {
	        	needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
	                                                                        R.array.Audio142472_track_types, 
	                                                                        R.array.Audio142472_track_files);
	        }
	        
			// An expansion in progress restarts the spinner; it is hidden again on
			// PLAYLIST_EXPANDED or an ERROR_EXPANDING error.
			if (Audio142472_PlaylistManager.isExpanding(this))
			{
	    		showRefreshProgress();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
					                                R.array.Audio142472_track_types, 
					                                R.array.Audio142472_track_files);
	        if (playlistExpandable)
			{
		        // Show the refresh menu item and load the playlist file
	        	long maxAge = 24 * 60 * 60 * 1000; // One day
		        // An info dialog that was open or loading makes the load pass 0 as the max age
		        // instead of one day.
		        if (savedShowingTrackInfo || savedGettingTrackInfo)
		        {
		            maxAge = 0l;
		        }
	
		        // Expandable playlists always get the refresh menu item.
		        needRefreshAction = true;
				loadPlaylist(maxAge);
	        }
	        else
	        {
		        // No refresh menu item; just create and set up the playlist
	        	Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
	        	playlistBuilder.id = "Audio142472/playlist_604878_417767_142472";
	        	// fromResources returns the builder used from here on; its fields are set and it
	        	// alone is built.
	        	Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
											         R.array.Audio142472_track_files, 
											         R.array.Audio142472_track_titles, 
											         R.array.Audio142472_track_descriptions, 
											         R.array.Audio142472_track_types);
	        	resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
	        	resourceBuilder.shuffleMode = loadShuffleMode();
	        	resourceBuilder.repeatMode = loadRepeatMode();
	        	resourceBuilder.ownerClassName = this.getClass().getName();
	        	playlist = resourceBuilder.build();
				refreshList();
	        }
		}
        
        // Map the stream volume to the appropriate control on the device
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Set up ads
    	AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
        	rotation = display.getRotation();
        }
        
        // -1 means no swatch yet; onToolbarSwatchReady applies the theme again with the real
        // colours.
        applyColorTheme(-1);
	}
	
	/**
	 * Binds the playback service, binds the cache service, registers each receiver whose field is
	 * null, and refreshes the seek bar, which stays disabled until the playback connection
	 * arrives. Each receiver is unregistered and nulled in onStop, so a start after a stop
	 * registers it anew.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
        
        streamType = PodcastPreferences.getPlayerMode(this);
        
        // If the service is not already running, bind to it
        if (!serviceBound && !serviceStarted)
        {
            // Marked before the bind completes so a repeated onStart does not bind twice.
            serviceStarted = true;
            // The START action and player type 0 go with the bind intent; the service sees them
            // when it binds.
            Intent playbackIntent = new Intent("com.calvotia.rezpectordev.audio.action.START", null, this, AudioService.class);
            playbackIntent.putExtra("com.calvotia.rezpectordev.extra.PLAYER_TYPE", 0);
            bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The download cache is bound beside it; cacheConnection syncs the list with it.
        if (!cacheServiceBound)
        {
            // bindService returns false when the service cannot be found, in which case no bind is
            // recorded and onStop does not unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null)
        {
        	// Playback broadcasts: state, now-playing text, position, track change and errors, all
        	// handled by AudioServiceReceiver.
        	IntentFilter filter = new IntentFilter("com.calvotia.rezpectordev.broadcast.STATE_CHANGED");
        	filter.addAction("com.calvotia.rezpectordev.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.calvotia.rezpectordev.broadcast.POSITION_CHANGED");
        	filter.addAction("com.calvotia.rezpectordev.broadcast.TRACK_CHANGED");
        	filter.addAction("com.calvotia.rezpectordev.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
        	if (audioServiceReceiver != null)
        	{
        		registerReceiver(audioServiceReceiver, filter);
        	}
        }
		
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calvotia.rezpectordev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvotia.rezpectordev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calvotia.rezpectordev.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.calvotia.rezpectordev.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }
        
        if (playlistManagerReceiver == null)
        {
            // Playlist manager broadcasts for this screen: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter filter = new IntentFilter("com.calvotia.rezpectordev.Audio142472.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvotia.rezpectordev.Audio142472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvotia.rezpectordev.Audio142472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvotia.rezpectordev.Audio142472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            
            filter.addAction("com.calvotia.rezpectordev.Audio142472.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
		
        // Runs before the playback connection arrives, so on a first start it usually leaves the
        // bar disabled; the connection fills it.
        updateSeekBar();
	}

	@Override
    protected void onResume()
	{
		super.onResume();
	}
	
	@Override
    protected void onPause()
	{
		super.onPause();
        // Saving the list position on every pause lets refreshList restore it after any return to
        // this screen.
        savePlaylistState();
        retainingInstance = false;
	}
	
	/**
	 * Runs after onStop and before onStart. For expandable playlists, an EXPANDED manager status
	 * runs expansion again and SAVED reloads the file with a one-day max age; any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus playlistStatus = Audio142472_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000 * 60 * 60 * 24); // One day
			}
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
        // Save the playlist (if it was expanded)
		if (playlistExpandable && !Audio142472_PlaylistManager.isSaving(this))
		{
			// The manager's isSaving check keeps two saves of the same file from overlapping.
			savePlaylist();
		}
		
		// Cancelling the sync task stops it from touching cache entries and the list while the
		// screen is stopped.
		if (infoLoadTask != null)
		{
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		
        // Unbind and unregister everything, a bind still connecting too
        if (serviceBound || serviceStarted)
        {
            // Unbinds whenever a bind was requested, whether or not the connection has arrived
            // yet.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
		
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (audioCacheServiceReceiver != null)
        {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
	
        // trackTitleView and seekBar are dropped so setTrackTitleText and updateSeekBar look them
        // up afresh after the next start; currentTimeView and the buttons stay cached.
        trackTitleView = null;
        seekBar = null;
        
        // The spinner is hidden and startProgressWhenReady cleared, so a stopped screen does not
        // restart it.
        hideRefreshProgress();
	}
	
	/**
	 * Cancels a running info lookup. audioService is nulled here rather than in onStop, so the
	 * field outlives the unbind until destruction.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (infoTaskRunner != null)
		{
			infoTaskRunner.cancel(true);
			infoTaskRunner = null;
		}
		
		pendingInfoItem = null;
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}
	
    /**
     * Stores everything onCreate reads back. The scroll position is read from the live dialog only
     * while it shows; otherwise the key is absent and onCreate reads 0.
     */
    @Override
	public void onSaveInstanceState(Bundle outState)
	{
    	super.onSaveInstanceState(outState);
    	
		// Saved only while a lookup runs; its presence on restore marks an interrupted lookup.
		if (pendingInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
        
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
	        View sv = trackInfoView.findViewById(R.id.scrollview);
	        if (sv != null)
	        {
	        	trackInfoScrollY = sv.getScrollY();
	        	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
	/**
	 * Runs each time showDialog displays a dialog. For the info dialog it fills each section from
	 * the trackInfo fields. For the progress dialog it starts the lookup that fits the pending
	 * item: stream metadata for a live stream, asset or file tag reading otherwise.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)
		{
			// Without the inflated view or while not showing, the dialog is left as it was.
			if (showingTrackInfo && trackInfoView != null)
			{
		        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
		        if (title != null)
		        {
		            // A missing or empty title shows track_has_no_title.
		            if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
		            {
		            	title.setText(getString(R.string.track_has_no_title));
		            }
		            else
		            {
		                title.setText(trackInfoTitle);
		            }
		        }
		        
		        // Each section is a heading, a rule and a text: all three are hidden when the
		        // field is null or empty, and all three shown with the text set otherwise. Album,
		        // year, stream and description below follow the same pattern.
		        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		        View artistLine = trackInfoView.findViewById(R.id.artist_line);
		        TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
		        if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
	        	{
		        	if (artistHeading != null)
		        	{
		        		artistHeading.setVisibility(View.GONE);
		        	}
		        	if (artistLine != null)
		        	{
		        		artistLine.setVisibility(View.GONE);
		        	}
		        	if (artist != null)
		        	{
		        		artist.setVisibility(View.GONE);
		        	}
	        	}
	        	else
	        	{
		        	if (artistHeading != null)
		        	{
		        		artistHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (artistLine != null)
		        	{
		        		artistLine.setVisibility(View.VISIBLE);
		        	}
		        	if (artist != null)
		        	{
		                artist.setText(trackInfoArtist);
		                artist.setVisibility(View.VISIBLE);
		        	}
	        	}
		        
		        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		        View albumLine = trackInfoView.findViewById(R.id.album_line);
		        TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
		        if (trackInfoAlbum== null || trackInfoAlbum.length() <= 0)
	        	{
		        	if (albumHeading != null)
		        	{
		        		albumHeading.setVisibility(View.GONE);
		        	}
		        	if (albumLine != null)
		        	{
		        		albumLine.setVisibility(View.GONE);
		        	}
		        	if (album != null)
		        	{
		        		album.setVisibility(View.GONE);
		        	}
	        	}
	        	else
	        	{
		        	if (albumHeading != null)
		        	{
		        		albumHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (albumLine != null)
		        	{
		        		albumLine.setVisibility(View.VISIBLE);
		        	}
		        	if (album != null)
		        	{
		                album.setText(trackInfoAlbum);
		                album.setVisibility(View.VISIBLE);
		        	}
	        	}
		        
		        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		        View yearLine = trackInfoView.findViewById(R.id.year_line);
		        TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
		        if (trackInfoYear== null || trackInfoYear.length() <= 0)
	        	{
		        	if (yearHeading != null)
		        	{
		        		yearHeading.setVisibility(View.GONE);
		        	}
		        	if (yearLine != null)
		        	{
		        		yearLine.setVisibility(View.GONE);
		        	}
		        	if (year != null)
		        	{
		        		year.setVisibility(View.GONE);
		        	}
	        	}
	        	else
	        	{
		        	if (yearHeading != null)
		        	{
		        		yearHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (yearLine != null)
		        	{
		        		yearLine.setVisibility(View.VISIBLE);
		        	}
		        	if (year != null)
		        	{
		                year.setText(trackInfoYear);
		                year.setVisibility(View.VISIBLE);
		        	}
	        	}
		        
		        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		        TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
	        	{
		        	if (shoutcastHeading != null)
		        	{
		        		shoutcastHeading.setVisibility(View.GONE);
		        	}
		        	if (shoutcastLine != null)
		        	{
		        		shoutcastLine.setVisibility(View.GONE);
		        	}
		        	if (shoutcast != null)
		        	{
		        		shoutcast.setVisibility(View.GONE);
		        	}
	        	}
	        	else
	        	{
		        	if (shoutcastHeading != null)
		        	{
		        		shoutcastHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (shoutcastLine != null)
		        	{
		        		shoutcastLine.setVisibility(View.VISIBLE);
		        	}
		        	if (shoutcast != null)
		        	{
		        		shoutcast.setText(trackInfoShoutcast);
		        		shoutcast.setVisibility(View.VISIBLE);
		        	}
	        	}
		        
		        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		        TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
		        if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
	        	{
		        	if (descriptionHeading != null)
		        	{
		        		descriptionHeading.setVisibility(View.GONE);
		        	}
		        	if (descriptionLine != null)
		        	{
		        		descriptionLine.setVisibility(View.GONE);
		        	}
		        	if (description != null)
		        	{
		        		description.setVisibility(View.GONE);
		        	}
	        	}
	        	else
	        	{
		        	if (descriptionHeading != null)
		        	{
		        		descriptionHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (descriptionLine != null)
		        	{
		        		descriptionLine.setVisibility(View.VISIBLE);
		        	}
		        	if (description != null)
		        	{
		        		description.setText(trackInfoDescription);
		        		description.setVisibility(View.VISIBLE);
		        		
		                // Only the description section restores the scroll offset, and only when
		                // it has text.
		                ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		                if (scrollView != null)
		                {
		                	// Posted so the scroll happens after the new text has been laid out,
		                	// when the content is tall enough to reach the saved offset.
		                	scrollView.post(new Runnable()
		                	{
		                		@Override
		                		public void run()
		                		{
		                			scrollView.scrollTo(0, trackInfoScrollY);
		                		}
		                	});
		                }
		        	}
	        	}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Without a pending item there is nothing to look up.
			if (pendingInfoItem != null)
			{
				if (pendingInfoItem.type.isLiveStream())
				{
					// A URL other than the last bad one gets a metadata fetch; the last bad URL
					// skips it and shows empty stream info, which leaves only the title and
					// description.
					if (isNewUri(pendingInfoItem.uri))
					{
						final AudioItem infoItem = pendingInfoItem;
						// A bad status page marks this URL for later requests (Audio142472_TrackDownloadListener).
						MetadataTask metadataTask = new MetadataTask(new Audio142472_TrackDownloadListener(this, infoItem));
						// Set before execute so cancelling the progress dialog can cancel this
						// task.
						infoTaskRunner = metadataTask;
						String[] params = { infoItem.uri };
						metadataTask.execute(params);
					}
					else
					{
						showTrackInfo(pendingInfoItem, StreamInfo.empty());
					}
				}
				else
				{
					final AudioItem infoItem = pendingInfoItem;
					// One callback object serves both the asset and the file task for this item.
					TrackInfoCallback callbacks = new Audio142472_TrackInfoFetchCallback(this, infoItem);
					if (infoItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
						infoTaskRunner = assetInfoTask;
						try
						{
							// Asset paths are prefixed with the playlist folder when it is
							// non-empty; for example folder music and uri a.mp3 give music/a.mp3.
							String path = infoItem.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder))
							{
								path = folder + "/" + path;
							}
							// openFd throws IOException for a missing asset, and also for one
							// stored compressed.
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetInfoTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							// On failure the lookup state is cleared and an empty-info runnable is
							// posted, so the progress dialog does not wait forever.
							e.printStackTrace();
							infoTaskRunner = null;
							pendingInfoItem = null;
							if (handler != null)
							{
								handler.post(new Audio142472_TrackInfoEmptyRunnable(this, infoItem));
							}
						}
					}
					else
					{
						// Any other item is read as a file or URL by FileInfoTask with the item's
						// URI.
						FileInfoTask fileInfoTask = new FileInfoTask(callbacks);
						infoTaskRunner = fileInfoTask;
						String[] params = { infoItem.uri };
						fileInfoTask.execute(params);
					}
				}
			}
			else
			{
				// Nothing to look up, so the progress dialog is dismissed at once and the failure
				// toast shows. It is posted so that it runs after the current prepare call returns.
				if (handler != null)
				{
					handler.post(new Audio142472_TrackInfoErrorRunnable(this));
				}
			}
		}
	}
	
	/**
	 * Built once per ID and reused until removeDialog; content that changes belongs in
	 * onPrepareDialog.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's rows and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
				builder.setView(trackInfoView);
				
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// OK or cancel clears showingTrackInfo, so the saved state no longer marks
						// the dialog as open and onPrepareDialog stops refilling it.
						showingTrackInfo = false;
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				
				dialog = builder.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
			
				// A back press on the progress dialog cancels the lookup and removes the dialog so
				// the next request builds a fresh one; with no task running, the cancel only
				// dismisses it.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface progress)
					{
						if (infoTaskRunner != null)
						{
						   	infoTaskRunner.cancel(true);
							infoTaskRunner = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			
			default:
			{
				// Other IDs, such as ones used by the base activity, are built by super.
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    // Create the options menu from the XML resource
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
			
		// With sharing enabled the share item is always shown in the bar with its icon; otherwise
		// it is removed.
		if (shareMenuEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
	            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                
					// Set an icon in the ActionBar
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			// refreshMenuItem is captured here, so earlier showRefreshProgress calls only set
			// startProgressWhenReady, which is acted on here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
		        showRefreshProgress();
			}
		}
		else
		{
			// Dropping the reference makes showRefreshProgress only remember the request while
			// there is no refresh item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
    /**
     * Check marks follow the saved preferences each time the menu opens, since the toolbar buttons
     * change modes without touching the menu.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
    	// Shuffle mode
    	MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleModeItem != null)
    	{
    		SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
    		if (shuffleMenu != null)
    		{
		        // Any shuffle mode other than SEQUENTIAL checks the on item.
		        MenuItem checkedItem = shuffleMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		        if (checkedItem != null)
		        {
		            checkedItem.setChecked(true);
		        }
    		}
    	}
        
    	// Repeat
    	MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    	if (repeatModeItem != null)
    	{
    		SubMenu repeatMenu = repeatModeItem.getSubMenu();
    		if (repeatMenu != null)
    		{
		        Playlist.RepeatMode repeatMode = loadRepeatMode();
		    	int repeatMenuItemId = 0;
		        
		        // An unknown mode checks the off item.
		        switch (repeatMode)
		        {
			        case OFF:
			        {
			        	repeatMenuItemId = R.id.repeat_mode_off;
			        	break;
			        }
			        
			        case ONE_TRACK:
			        {
			        	repeatMenuItemId = R.id.repeat_mode_single;
			        	break;
			        }
			        
			        case ALL_TRACKS:
			        {
			        	repeatMenuItemId = R.id.repeat_mode_all;
			        	break;
			        }
			        
			        default:
			        {
			        	repeatMenuItemId = R.id.repeat_mode_off;
			        	break;
			        }
		        }
		        
		        MenuItem repeatItem = repeatMenu.findItem(repeatMenuItemId);
		        if (repeatItem != null)
		        {
		        	repeatItem.setChecked(true);
		        }
    		}
    	}

        return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {  
        boolean handled = false;
        
		switch (item.getItemId())
	    {
	    	// Share text prefers the service's now-playing text, skipping the no_track
	    	// placeholder, followed by the current item's URL. Without a service track it is
	    	// buildNowPlayingText on the playlist's current item. With neither, listening_to with
	    	// the app name is used.
	    	case R.id.share:
	    	{
	    		String stationName = "";
	    		
 		        if (audioService != null && audioService.hasTrack())
 		        {
 		        	String title = audioService.getNowPlayingText();
 		       		// A title equal to no_track is treated as no title, so the text may end up
 		       		// with only the URL.
 		       		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
		       		{
		       			stationName = getString(R.string.listening_to, title);
		       		}

	    			AudioItem currentItem = audioService.getCurrentItem();
	    			if (currentItem != null && currentItem.hasUri())
	    			{
	    				if (stationName.length() > 0)
	    				{
	    					stationName += " ";
	    				}
	    				stationName += currentItem.uri;
	    			}
 		        }
 		        else if (playlist != null && playlist.getCurrentIndex() != -1)
 		        {
 		        	stationName = buildNowPlayingText(playlist.getCurrentItem());
 		       	}
 		        
 	    		if (stationName.length() == 0)
 	    		{
 	    			stationName = getString(R.string.listening_to, LocaleUtils.getString(this, appNameResId));
 	    		}

		        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		        sharingIntent.setType("text/plain");
		        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, stationName);
		    
		    	startActivity(sharingIntent);
		        
				handled = true;
		    	break;
	    	}
	    	
	    	case R.id.stop:
	    	{
	    		if (audioService != null)
	    		{
	                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(serviceIntent);
	    		}
	    		
	    		handled = true;
	    		break;
	    	}
			
	    	case R.id.refresh:
	    	{
	    		// The list position is stored before expansion replaces the playlist and
	    		// refreshList scrolls back.
	    		savePlaylistState();
	    		expandPlaylist();

	    		handled = true;
	    		break;
	    	}
	    	
	    	// The shuffle items leave handled false, so super also sees them after the mode is
	    	// set.
	    	case R.id.shuffle_mode_on:
	    	{
	    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    		break;
	    	}

	    	case R.id.shuffle_mode_off:
	    	{
	    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    		break;
	    	}

	    	// The repeat items act, and report handled, only when a playlist exists.
	    	case R.id.repeat_mode_off:
	    	{
	    		if (playlist != null)
	    		{
	    			setRepeatMode(Playlist.RepeatMode.OFF, null);
	    			handled = true;
	    		}
	    		break;
	    	}

	    	case R.id.repeat_mode_single:
	    	{
	    		if (playlist != null)
	    		{
	    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    			handled = true;
	    		}
	    		break;
	    	}

	    	case R.id.repeat_mode_all:
	    	{
	    		if (playlist != null)
	    		{
	    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);	    			
	    			handled = true;
	    		}
	    		break;
	    	}
	    	
	    	case R.id.goto_current_track:
	    	{
		   		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		handled = true;
	    		break;
	    	}
	    	
	    	default:
	    	{
				handled = false;
	            break;
	    	}
	    }

		// Items not handled here go to super.
		return handled || super.onOptionsItemSelected(item);
	}

    /**
     * Each entry uses the track index as its item ID so onContextItemSelected can find the track.
     * Nothing is added for an invalid index or without a playlist. The info and cache entries need
     * an item; the ringtone entry also needs a phone radio, matching startSetRingtone's check.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
    	if (playlist != null && playlist.isValidIndex(index))
    	{
			AudioItem item = playlist.getItem(index);
			if (item != null)
	    	{
				// The header names the track; a null item falls back to the generic menu title.
				menu.setHeaderTitle(item.title);
	   
				menu.add(TRACK_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
	    	}
	    	else
	    	{
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
	    	
			if (ringtoneEnabled && isGsmPhone())
	        {
				menu.add(RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
	        }
		    
	        if (notificationEnabled)
	        {
	            menu.add(NOTIFICATION_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
	        }
	        
	        if (alarmEnabled)
	        {
	            menu.add(ALARM_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        
	        if (shareEnabled)
	        {
		        menu.add(SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
	        }
	        
	        if (item != null)
	        {
	        	// The download and cache entries, as the track's cache status and the player
	        	// allow them.
	        	CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
	        	// current is true only for the track the service is on in this playlist; isPlaying
	        	// is then read only when current is true, and in that case audioService is
	        	// non-null.
	        	boolean current = isPlayingOurPlaylist() && playlist.isCurrentIndex(index);
	        	AudioListAdapter.addCacheEntries(menu, index, item, cacheItem, current, current && audioService.isPlaying());
	        }
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean useDefaultHandling = false;
        // The item ID is the track index set in onCreateTrackContextMenu; -1 sends the item to
        // super.
        int position = item.getItemId();
        Intent intent;
        
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case RINGTONE_GROUP_ID:
                {
                    if (ringtoneEnabled)
                    {
                    	// Sound entries pass up to two gates: write-settings first, on API 23 and
                    	// up, then storage permission. With both already held,
                    	// requestFileSaveAccess sets the sound at once.
                    	if (canWriteSettings())
                    	{
                    		requestFileSaveAccess(PERMISSION_REQUEST_SET_RINGTONE, position);
                    	}
                    	else
                    	{
                    		requestWriteSettingsAccess(PERMISSION_REQUEST_SET_RINGTONE, position);
                    	}
                    }
                    break;
                }
                
                case NOTIFICATION_GROUP_ID:
                {
                    if (notificationEnabled)
                    {
                    	if (canWriteSettings())
                    	{
                    		requestFileSaveAccess(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                    	}
                    	else
                    	{
                    		requestWriteSettingsAccess(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                    	}
                    }
                    break;
                }
                
                case ALARM_GROUP_ID:
                {
                    if (alarmEnabled)
                    {
                    	if (canWriteSettings())
                    	{
                    		requestFileSaveAccess(PERMISSION_REQUEST_SET_ALARM, position);
                    	}
                    	else
                    	{
                    		requestWriteSettingsAccess(PERMISSION_REQUEST_SET_ALARM, position);
                    	}
                    }
                    break;
                }
                
                case SHARE_GROUP_ID:
                {
                    if (shareEnabled)
                    {
                    	if (playlist != null)
        				{
    						// Sharing a row uses that row's item, not the playing one; an empty
    						// text falls back to the app name.
    						AudioItem audioItem = playlist.getItem(position);
    						if (audioItem != null)
                        	{
                                String stationName = buildNowPlayingText(audioItem);
                                
                                if (stationName.length() == 0)
                                {
                    				stationName = getString(R.string.listening_to, LocaleUtils.getString(this, appNameResId));
                                }
                                
                                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, stationName);
                                
                                intent = sharingIntent;
                        	}
                        	else
                        	{
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                        	}
        				}
        				else
        				{
        				    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        				    intent = null;
        				}

                        if (intent != null)
                        {
                        	startActivity(intent);
                        }
                    }
                    break;
                }
                
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // lookup.
                case TRACK_INFO_GROUP_ID:
                {
        			if (playlist != null)
        			{
        				AudioItem audioItem = playlist.getItem(position);
        				if (audioItem != null)
        				{
    						boolean isStream = audioItem.type.isLiveStream();
        					pendingInfoItem = audioItem;
        					showDialog(DIALOG_GETTING_TRACK_INFO);
        				}
        			}
                    break;
                }
                
                case DOWNLOAD_AND_PLAY_GROUP_ID:
                {
                	if (playlist != null)
                	{
                		AudioItem audioItem = playlist.getItem(position);
                		// Only downloadable items that are not live streams are queued.
                		if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                		{
                			// A bound cache service takes the call directly; otherwise the request
                			// goes by intent, whose AUTOPLAY extra is true here.
                			// AudioCacheServiceReceiver plays the track when a DOWNLOADED or
                			// ALREADY_IN_CACHE broadcast carries AUTOPLAY.
                			if (audioCacheService != null)
                			{
                				audioCacheService.download(audioItem.uri, false, true);
                			}
                			else
                			{
                				Intent downloadIntent = new Intent("com.calvotia.rezpectordev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                				downloadIntent.putExtra("com.calvotia.rezpectordev.extra.FROM_URI", audioItem.uri);
                				downloadIntent.putExtra("com.calvotia.rezpectordev.extra.AUTOPLAY", true);
                				startService(downloadIntent);
                			}
                		}
                	}
                    break;
                }
                
                // Like download-and-play but with autoplay false on both paths.
                case DOWNLOAD_GROUP_ID:
                {
                	if (playlist != null)
                	{
                		AudioItem audioItem = playlist.getItem(position);
                		if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                		{
                			if (audioCacheService != null)
                			{
                				audioCacheService.download(audioItem.uri, false, false);
                			}
                			else
                			{
                				Intent downloadIntent = new Intent("com.calvotia.rezpectordev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                				downloadIntent.putExtra("com.calvotia.rezpectordev.extra.FROM_URI", audioItem.uri);
                				downloadIntent.putExtra("com.calvotia.rezpectordev.extra.AUTOPLAY", false);
                				startService(downloadIntent);
                			}
                		}
                	}
                    break;
                }
                
                // Both play entries start the track through playTrackAt.
                case PLAY_REQUEST_GROUP_ID:
                {
                	playTrackAt(position);
                    break;
                }
                
                case PLAY_NOW_GROUP_ID:
                {
                	playTrackAt(position); 
                    break;
                }
                
                case CANCEL_DOWNLOAD_GROUP_ID:
                {
                	AudioItem audioItem = null;
                	
    				// Cancelling needs the bound cache service; there is no intent fallback here.
    				if (playlist != null && audioCacheService != null)
                	{
    					audioItem = playlist.getItem(position);
    					if (audioItem != null)
                    	{
    						audioCacheService.cancelDownload(audioItem.uri);
                    	}
                	}
                    break;
                }
                
                case PAUSE_GROUP_ID:
                {
            		if (audioService != null && playlist != null)
            		{
            			boolean playingSameList = playlist.matches(audioService.getPlaylist());
	            		// Pause acts only when this row is the service's current track in our
	            		// playlist.
	            		if (playingSameList && playlist.isCurrentIndex(position))
	            		{
            				audioService.startPosition = 0;
            				audioService.setAutoPlay(false);
            				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	            		}
            		}
                    break;
                }
                
                case STOP_PLAYING_GROUP_ID:
                {
            		if (audioService != null && playlist != null)
            		{
            			boolean playingSameList = playlist.matches(audioService.getPlaylist());
	            		// Stop has the same condition as pause: our playlist in the service and
	            		// this row current.
	            		if (playingSameList && playlist.isCurrentIndex(position))
	            		{
            				audioService.startPosition = 0;
            				audioService.setAutoPlay(false);
            				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	            		}
            		}
                    break;
                }
                
                // For the current track the player seeks to 0 and, with the cache service, the
                // stored progress resets. For any other track only the stored progress resets,
                // which needs the cache service. The list is redrawn only when something was
                // reset.
                case REWIND_GROUP_ID:
                {
            		if (audioService != null && playlist != null)
            		{
                		boolean rewound = false;
            			boolean playingSameList = playlist.matches(audioService.getPlaylist());
            			
            			if (playingSameList && playlist.isCurrentIndex(position))
            			{
    						audioService.startPosition = 0;
    						audioService.setAutoPlay(false);
                            audioService.seekTo(0);
    						if (audioCacheService != null)
    						{
    							audioCacheService.setProgress(playlist.getUri(position), 0);
    						}
    			    		rewound = true;
            			}
            			else
            			{
            				if (audioCacheService != null)
            				{
            					audioCacheService.setProgress(playlist.getUri(position), 0);
            					rewound = true;
            				}
            			}
		    		
			    		if (rewound)
			    		{
			    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    			if (adapter != null)
			    			{
			    				adapter.notifyDataSetChanged();
			    			}
			    		}
            		}
		    		break;
               }
                
                // A bound cache service deletes directly; otherwise a DELETE intent carries the
                // URI.
                case DELETE_CACHED_ITEM_GROUP_ID:
                {
                	if (playlist != null)
                	{
                		AudioItem audioItem = playlist.getItem(position);
                		if (audioItem != null)
                		{
                			if (audioCacheService != null)
                			{
                				audioCacheService.deleteCachedFile(audioItem.uri);
                			}
                			else
                			{
                				Intent deleteIntent = new Intent("com.calvotia.rezpectordev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                				deleteIntent.putExtra("com.calvotia.rezpectordev.extra.FROM_URI", audioItem.uri);
                				startService(deleteIntent);
                			}
                		}
                	}
                	break;
                }
                
                default:
                {
                	useDefaultHandling = true;
                	break;
                }
            }
        }
        else
        {
            useDefaultHandling = true;
        }
        
        // true marks the item consumed; only unknown groups and a -1 ID reach super.
        return useDefaultHandling ? super.onContextItemSelected(item) : true;
    }

    // Synchronises cache states with the playlist and the current playback
    final class CacheStatusTask
    extends AsyncTask<Object, String, Object>
	{ 
		/**
		 * Set by cacheConnection before execute; the task reads the host's playlist and services
		 * directly from its background thread.
		 */
		Audio142472 host;
		
		@Override
		protected void onCancelled()
		{
		}
		
		/**
		 * Walks every playlist item and corrects its cache entry. A downloaded flag is cleared
		 * when caching is off or the file is gone. With a playback service, queued items download
		 * when auto download is on, a PLAYING or STREAMING status on any other track becomes
		 * STOPPED, and the service's current track gets STREAMING, PLAYING or PAUSED from the
		 * player. The result says whether any entry changed; the loop checks for cancellation
		 * before each item.
		 */
		@Override
		protected Object doInBackground(Object... params)
		{
			boolean update = false;

			if (host.playlist != null && host.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				
				if (host.audioService != null)
				{
					// When the service plays another playlist, AudioItem.empty() becomes the
					// current item and isCurrentPlaylist is false, so no row is marked as playing.
					boolean isCurrentPlaylist = host.playlist.matches(host.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
					int playlistLength = host.playlist.size();
					for (int i = 0; i < playlistLength && !isCancelled(); i++)
					{
						AudioItem item = host.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							
							if (host.audioCacheService.contains(url))
							{
								CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded)
								{
									// The cached file must still exist
									boolean isItemCompleted = host.audioCacheService != null && url != null && url.length() > 0 && new File(host.audioCacheService.getFilePath(url)).exists();
									
									// For example, cache enabled with the file present keeps the
									// flag; cache disabled clears it even when the file exists.
									if (!(cacheEnabled && isItemCompleted))
									{
										host.audioCacheService.setDownloaded(url, false);
										update = true;
									}
								}
								
								CacheItem.CacheStatus status = cacheItem.status;
								// Starting a queued download does not set update, since only entry
								// changes need the list redrawn.
								if (autoDownload && status == CacheItem.CacheStatus.QUEUED)
								{
						            if (item.isDownloadable() && !item.type.isLiveStream())
									{
										host.audioCacheService.download(item.uri, false, false);
									}
								}
								else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
								{
									// Only the service's current track in this playlist keeps a
									// playing status; any other becomes STOPPED.
									if (!(isCurrentPlaylist && isCurrentItem))
									{
										host.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
										update = true;
									}
								}
							}
							
							// Runs whether or not the URL was already in the cache, so the current
							// track always gets its live status.
							if (isCurrentPlaylist && isCurrentItem)
							{
								if (host.audioService.isPlaying())
								{
									if (host.audioService.isStreaming())
									{
										host.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
										update = true;
									}
									else
									{
										host.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
										update = true;
									}
								}
								else if (host.audioService.isPaused())
								{
									host.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
									update = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the playback service only the downloaded-file check runs.
					int playlistLength = host.playlist.size();
					for (int i = 0; i < playlistLength && !isCancelled(); i++)
					{
						AudioItem item = host.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (host.audioCacheService.contains(url))
							{
								CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded)
								{
									// The cached file must still exist
									boolean isItemCompleted = host.audioCacheService != null && url != null && url.length() > 0 && new File(host.audioCacheService.getFilePath(url)).exists();
									
									if (!(cacheEnabled && isItemCompleted))
									{
										host.audioCacheService.setDownloaded(url, false);
										update = true;
									}
								}
							}
						}
					}
				}
			}

			return update;
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean update = (Boolean) result;
			// Runs on the main thread; the adapter is notified only when some entry changed.
			if (!isCancelled() && update && host.recyclerView != null)
			{
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
    
    // Broadcast receivers
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (!"com.calvotia.rezpectordev.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            	"com.calvotia.rezpectordev.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /** DOWNLOADED or ALREADY_IN_CACHE: a download asked with autoplay plays its track. */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only broadcasts asking for autoplay, with a playlist present, start playback.
            if (intent.getBooleanExtra("com.calvotia.rezpectordev.extra.AUTOPLAY", false) && (playlist != null))
            {
                // A URI not in the playlist gives a negative index and nothing plays.
                int index = playlist.indexOfUri(intent.getStringExtra("com.calvotia.rezpectordev.extra.FROM_URI"));
                if (index >= 0)
                {
                    playTrackAt(index);
                }
            }
        }
    }
	
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
        	// Every broadcast is ignored unless the service holds this screen's playlist, so
        	// another screen's playback leaves these controls alone.
        	if (isPlayingOurPlaylist())
        	{
	            if ("com.calvotia.rezpectordev.broadcast.STATE_CHANGED".equals(action))
	            {
	                String state = intent.getStringExtra("com.calvotia.rezpectordev.extra.STATE");
	                intent.getIntExtra("com.calvotia.rezpectordev.extra.PLAYER_TYPE", 0);
	                
	                // A missing or unknown state name makes valueOf throw, a null one with
	                // NullPointerException.
	                switch (AudioService.PlaybackState.valueOf(state))
	                {
		                // Paused shows the play button and starts the blinking time text.
		                case Paused:
		                {
		                	updatePlayPauseButtons(false);
		                	if (blinkController != null)
		                	{
		                		blinkController.start();
		                	}
		                	break;
		                }
	                
		                // Preparing already shows pause and resets the bar and time to zero before
		                // any position arrives.
		                case Preparing:
		                {
		                	if (audioService != null)
		                	{
		                		setTrackTitleText(audioService.getNowPlayingText());
		                	}

		                	updatePlayPauseButtons(true);
                			if (blinkController != null && currentTimeView != null)
                			{
                				blinkController.stop();
                				currentTimeView.setVisibility(View.VISIBLE);
                			}
                			
		                	if (seekBar != null)
		                	{
		                		seekBar.setProgress(0);
		                	}
	                    	setCurrentTimeText("0:00");
	                    	break;
		                }
	                
		                // Playing refills the seek bar, which restarts the once-a-second updater,
		                // and stops any blink with the time left visible.
		                case Playing:
		                {
		                	updateSeekBar();
		                	updatePlayPauseButtons(true);
	            			if (blinkController != null && currentTimeView != null)
	            			{
	            				blinkController.stop();
	            				currentTimeView.setVisibility(View.VISIBLE);
	            			}
		                	break;
		                }
	                
		                // Stopped resets the bar and time, shows play, stops the blink, and clears
		                // the title unless it already shows no_track.
		                case Stopped:
		                {
		                	if (seekBar == null)
		                	{
		        	            seekBar = (SeekBar) findViewById(R.id.seekbar);
		                	}
		                	if (seekBar != null)
		                	{
		                		seekBar.setProgress(0);
		                	}
	                    	setCurrentTimeText("0:00");
		                	updatePlayPauseButtons(false);
	            			if (blinkController != null && currentTimeView != null)
	            			{
	            				blinkController.stop();
	            				currentTimeView.setVisibility(View.VISIBLE);
	            			}
	            			
	            			if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	            			{
	            				setTrackTitleText("");
	            			}
		                	break;
		                }
		                
		                default:
		                {
		                	break;
		                }
	                }
	                
	                // Every state change redraws the list so rows can show the new state.
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null)
	                {
	                	adapter.notifyDataSetChanged();
	                }
	            }
	            else if ("com.calvotia.rezpectordev.broadcast.POSITION_CHANGED".equals(action))
	            {
                	if (seekBar != null)
                	{
		                // A missing SEEK_POSITION reads as 0.
		                int progress = intent.getIntExtra("com.calvotia.rezpectordev.extra.SEEK_POSITION", 0);
		                seekBar.setProgress(progress);
                    	setCurrentTimeText(TimeFormat.format(progress));
                	}
	            }
	            else if ("com.calvotia.rezpectordev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	            {
	            	// Empty text becomes no_track. While stopped, a new text is blanked unless the
	            	// title shows no_track or nothing has been shown yet.
	            	String text = intent.getStringExtra("com.calvotia.rezpectordev.extra.NOW_PLAYING_TEXT");
	            	if (text == null || text.length() == 0)
	            	{
	                    text = getString(R.string.no_track);
	            	}
		            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
		            {
	           			if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	           			{
	           				text = "";
	            		}
	            	}
	            	
                    setTrackTitleText(text);
	            }
	            else if ("com.calvotia.rezpectordev.broadcast.TRACK_CHANGED".equals(action))
	            {
	            }
	            else if ("com.calvotia.rezpectordev.broadcast.ERROR".equals(action))
	            {
		            // The error message replaces the title; a broadcast without a message changes
		            // nothing.
		            String message = intent.getStringExtra("com.calvotia.rezpectordev.extra.ERROR_MESSAGE");
		            if (message != null)
		            {
	                    setTrackTitleText(message);
		            }
	            }
        	}
        }
    }
	
    /**
     * LOADED and EXPANDED both take the manager's current playlist, apply the stored modes,
     * reconcile it with the service, and refresh the list and indicators; LOADED also saves it
     * back and restarts the paused blink, while EXPANDED hides the spinner. NOT_LOADED falls back
     * to expansion, and an error hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.calvotia.rezpectordev.Audio142472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Taken before playlist is replaced: true when the service has no playlist or
                // holds one matching the previous list.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                
                Playlist loadedPlaylist = Audio142472_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The stored preferences override whatever modes the loaded file carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // Reconciles the current track before the list redraws, so the right row shows
                    // as current.
                    attachPlaylistToService(playlist);
                    
                    refreshList();
                	updateShuffleIndicator(loadShuffleMode());
                	updateRepeatIndicator(loadRepeatMode());
                    
                    // Save the playlist back to disk
                    savePlaylist();
                    
                    // Forces the new playlist onto the service when it had none or matched the
                    // previous list, including when attachPlaylistToService returned early.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the swap the seek bar is refilled and a paused service on this
                    // playlist gets its blink back.
                    updateSeekBar();
        			if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
        			{
        				if (blinkController != null)
        				{
        					blinkController.start();
        				}
        			}
                }
            }
            else if ("com.calvotia.rezpectordev.Audio142472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
				// With no usable file, the playlist is built again through expansion.
				expandPlaylist();
            }
            else if ("com.calvotia.rezpectordev.Audio142472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same reconciliation as PLAYLIST_LOADED, without saving back or restarting
                // the blink.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                
                Playlist loadedPlaylist = Audio142472_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    attachPlaylistToService(playlist);
                    
                    refreshList();
                	updateShuffleIndicator(loadShuffleMode());
                	updateRepeatIndicator(loadRepeatMode());
                    
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                
        		// The spinner is hidden even when the manager had no playlist to give.
        		hideRefreshProgress();
            }
            else if ("com.calvotia.rezpectordev.Audio142472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.calvotia.rezpectordev.Audio142472.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local shadows the statusText field, which stays untouched; its value names
                // a PlaylistStatus constant.
                String statusText = intent.getStringExtra("com.calvotia.rezpectordev.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                	// A status string that is not a PlaylistStatus constant makes valueOf throw.
                	PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                	switch (playlistStatus)
                	{
	                	case ERROR_EXPANDING:
	                	{
	                		hideRefreshProgress();
	                		break;
	                	}
	                	
	                	default:
	                	{
	                		break;
	                	}
                	}
                }            
            }
        }
    }
	
	// Button clicks
    @Override
	public void onClick(View view)
	{
		// Dispatches on the clicked view's ID among the toolbar controls that onCreate gave this
		// listener.
		if (view != null)
	    {
			int id = view.getId();
		    if (id == R.id.play)
		    {
	        	if (audioService != null)
	        	{
	    			// Play gives the service our playlist and sends our current index, or 0
	    			// without a playlist; a current index of -1 is sent as it is.
	    			audioService.setPlaylist(playlist);
	    			audioService.startPosition = 0;
			        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			        serviceIntent.putExtra("com.calvotia.rezpectordev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			        serviceIntent.putExtra("com.calvotia.rezpectordev.extra.PLAYER_TYPE", 0);
			        startService(serviceIntent);
	        	}
		    }
			else if (id == R.id.pause)
			{
	    		if (audioService != null)
	    		{
	                startService(new Intent(audioService.getPauseAction(), null, Audio142472.this, audioService.getClass()));
	    		}
		    }
			else if (id == R.id.stop)
			{
	    		if (audioService != null)
	    		{
	                startService(new Intent(audioService.getStopAction(), null, Audio142472.this, audioService.getClass()));
	    		}
		    }
			else if (id == R.id.prev)
			{
	        	// When the service is on another playlist or none, previous and next only move
	        	// this playlist's current index and redraw the list, so the next play starts from
	        	// there.
	        	if (isPlayingOurPlaylist())
	        	{
	                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
	        	}
	            else if (playlist != null)
	            {
	            	playlist.previous();

				    RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    if (adapter != null)
				    {
				    	adapter.notifyDataSetChanged();
				    }
	            }
	            else 
	            {
				     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        }
			else if (id == R.id.next)
			{
	        	if (isPlayingOurPlaylist())
	        	{
	                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	        	}
	            else if (playlist != null)
	            {
	            	playlist.next(Playlist.AdvanceReason.MANUAL);

	            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    if (adapter != null)
				    {
				    	adapter.notifyDataSetChanged();
				    }
	            }    
	            else 
	            {
				     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
		    }
		    else if (id == R.id.indicator_shuffle)
		    {
		    	// Toggles between SEQUENTIAL and SHUFFLE based on the stored preference, with a
		    	// toast naming the new state.
		    	if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
	    		{
	    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    		}
	    		else
	    		{
	    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    		}
		    }
		    else if (id == R.id.indicator_repeat)
		    {
	    		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its toast.
	    		Playlist.RepeatMode repeatMode = loadRepeatMode();
	    		
	    		switch (repeatMode)
	    		{
					case OFF:
					{
		    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
		    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
		    			setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
	    			default:
	    			{
	    				break;
	    			}
	    		}
		    }
	    }
	}
}
