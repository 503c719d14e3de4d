/*
 * Drives an audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next,
 * seek, shuffle and repeat controls, with playback done by a bound AudioService and downloads by a
 * bound AudioCacheService. The playlist is either built at once from the track resource arrays or,
 * when expandable, loaded, expanded and saved by Audio142467_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into a new list that is synced into the service. onStart binds
 * both services and registers the receivers, and onStop saves, unbinds and unregisters. While the
 * service is on this playlist, AudioServiceReceiver keeps the buttons, seek bar, title and
 * blinking time in step with it. Per-track context menu groups lead to sound setting through a
 * write-settings then storage permission chain, sharing, cache actions and a two-dialog track info
 * fetch, and shuffle and repeat modes persist in shared preferences that the indicators and menus
 * read back.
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
import android.text.format.DateUtils;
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

public class Audio142467
        extends AndromoActivity
        implements View.OnClickListener,
                AudioListAdapter.TrackClickListener,
                AudioListAdapter.TrackMenuListener {

    private static boolean firstRun = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    /**
     * Last swatch colour other than -1 given to onToolbarSwatchReady; it paints the music controls
     * bar behind the buttons.
     */
    private int toolbarColor;

    /**
     * Mirror of the text last passed to setStatusText, kept even when the title view is absent. It
     * is saved as StatusText, restored in onCreate, and compared with the no_track string by
     * AudioServiceReceiver to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set by audioConnection from the binder and set to null in onDestroy. onServiceDisconnected
     * clears only serviceBound and leaves this reference in place, so callers test this field and
     * the bound flag separately.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService has returned true in onStart or the connection has come up. onStart
     * binds the cache service only while it is false, and onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created afresh each time cacheConnection connects, then cancelled and dropped in onStop; its
     * Boolean result decides whether the list adapter is redrawn.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and reused by onPrepareDialog to fill the fields and
     * by onSaveInstanceState to read the description scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's scroll view. onTrackInfoReady resets it to 0 for
     * new info, onSaveInstanceState captures it only while the dialog shows, and onPrepareDialog
     * scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold what dialog 2 displays and survive recreation through the
     * instance-state bundle. setStreamInfo leaves artist, album and year empty, so those three
     * sections are hidden for the info it fills.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog 3 is fetching. Context group 6 sets it before showDialog(3);
     * onTrackInfoReady, the progress dialog's cancel, a failed asset open and onDestroy clear it.
     * It is saved as the GettingTrackInfo parcelable, and onCreate treats its presence as a fetch
     * under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata or file info task. Cancelling the progress dialog or destroying the
     * activity cancels it with interruption; onTrackInfoReady nulls it when results arrive.
     */
    InfoTask trackInfoTask;

    /**
     * Compared with a live stream's uri by isNewUri to skip a new metadata fetch. Declared
     * volatile, so a write from another thread is visible to the UI thread's read. Saved and
     * restored under the LastBad7Html key.
     */
    volatile String lastBadUri;

    /**
     * Whether the track resources describe a playlist that must go through the playlist manager.
     * When true, onCreate loads through the manager, onRestart reloads or re-expands, and onStop
     * saves; when false, the playlist is built straight from resources and onStop does not save
     * it.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next onServiceConnected plays track 0 unconditionally, while
     * updatePlaylistView plays it only when the service is stopped, or paused on another playlist.
     * Both clear it after looking, so the start happens at most once; onCreate resets it to false.
     */
    private boolean refreshPending;

    private boolean retainingInstance;

    /**
     * Looked up in onCreate without a null check, so layout audio_main has to contain
     * R.id.recycler; code below casts its adapter to AudioListAdapter.
     */
    protected RecyclerView recyclerView;

    /**
     * Used by updatePlaylistView to scroll to the saved position and by saveListState to read the
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu, held so showRefreshProgress and hideRefreshProgress
     * can swap its action view. Null until onCreateOptionsMenu runs with needRefreshAction set,
     * and set back to null when the action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made while refreshMenuItem was null; onCreateOptionsMenu replays
     * it once the item exists. Saved as StartProgressWhenActionReady so a spinner survives
     * recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh action stays in the options menu. onCreate sets it when the
     * playlist is expandable, and it is saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to be on screen. onTrackInfoReady sets it, the OK button and a
     * cancel clear it, and onPrepareDialog fills the dialog only when it is true.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. It can be the very object the service holds, because
     * onServiceConnected adopts the service's copy when the two match. Manager broadcasts replace
     * it with the loaded or expanded playlist.
     */
    private Playlist playlist;

    private CacheHandle cacheItemInfo;
    /**
     * Re-found on every updateSeekBar call and nulled in onStop, so a recreated view hierarchy is
     * picked up.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Cached title view. playTrack and onStop null it; updateSeekBar then finds the cache empty
     * and writes the service's now-playing text through setStatusText.
     */
    private TextView trackTitleView;

    /**
     * Looked up lazily in onCreate and updatePlayPauseButtons; when both exist, exactly one of the
     * two is visible after updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not looked up yet; onCreate fills it once. Both share paths use it for the fallback
     * listening-to text when no track text is available.
     */
    int appNameResId = -1;

    /**
     * Type (1 ringtone, 2 notification, 3 alarm) of a sound request waiting on a permission step;
     * -1 means none. It has to outlive the detour through the system settings screen, whose result
     * carries no item.
     */
    private int pendingPermissionType = -1;

    /**
     * Playlist index for the pending sound request, paired with pendingPermissionType; the two are
     * reset to -1 together when the request ends or is refused.
     */
    private int pendingItemId = -1;

    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * One Toast object is reused by showToast, so a new message replaces the text of the one
     * already showing instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Tint for the main controls and for active shuffle or repeat indicators; applyControlColors
     * replaces the start value.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from the toolbar theme in
     * applyControlColors.
     */
    private int indicatorColor = -536870913;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called but the connection may not be up yet. onStart binds
     * only when neither flag is set, and onStop unbinds when either is set, so a bind issued
     * before connecting is still released.
     */
    private boolean serviceBindRequested = false;
    /**
     * These five flags start true and no code in this class changes them; they gate the context
     * menu entries, their handlers and the share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Next visibility the blink runnable applies; it flips after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the thread that constructs it, the main thread, and used to
     * post dialog work from fetch callbacks onto it.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Receives the AudioService binder. On connect it adopts, hands over or leaves alone the
     * playlist, depending on what the service already holds.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(
                        ComponentName className, IBinder service) {
                    // The binder is this app's LocalBinder; its serviceRef is read once here to
                    // reach the service object.
                    audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
                    serviceBound = true;
                    // Refreshed before the playlist reconciliation below, so it works with
                    // whatever playlist the service already holds.
                    updateSeekBar();

                    // If the service is already paused on our playlist when we connect, the elapsed
                    // time starts blinking at once, the same as on a Paused broadcast.
                    if (isPlaylistActive() && audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    // Three cases: the service holds a non-empty playlist matching ours, so ours
                    // is replaced by the service's object and the list shows it; the service holds
                    // nothing or an empty list, so ours is given to it; or it holds a different
                    // non-empty playlist, which is left alone.
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            if (playlist.matches(servicePlaylist)) {
                                playlist = servicePlaylist;
                                // Start position and autoplay are reset after the hand-over, as
                                // playTrack does.
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                AudioListAdapter audioListAdapter =
                                        (AudioListAdapter) recyclerView.getAdapter();
                                if (audioListAdapter != null) {
                                    audioListAdapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                        }
                        // A refresh that waited on the service starts the first track now that the
                        // service exists.
                        if (refreshPending) {
                            playTrack(0);
                            refreshPending = false;
                        }
                    }

                    // The indicators read the persisted modes, not the service's.
                    updateModeIndicators();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    // audioService is not cleared, so code that tests it keeps reaching the old
                    // service object.
                    serviceBound = false;
                }
            };

    /**
     * Receives the AudioCacheService binder and starts a sync of cache states for the current
     * playlist.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(
                        ComponentName className, IBinder service) {
                    cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
                    cacheBound = true;
                    // The cache file is switched to this activity's own name before the adapter or
                    // the sync task reads any entry.
                    cacheService.switchCacheFile("Audio142467" + "_cache.dat");
                    // The adapter may not exist yet when the playlist has not loaded;
                    // updatePlaylistView hands cacheService to a new adapter later.
                    if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                        ((AudioListAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
                    }
                    // activity must be set before execute, because doInBackground reads the
                    // activity's playlist and services through it.
                    cacheTask = new CacheSyncTask();
                    cacheTask.activity = Audio142467.this;
                    cacheTask.execute();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    cacheItemInfo = null;
                }
            };

    /**
     * Toggles the elapsed-time view each tick: with blinkVisible false it hides the view and flips
     * the flag, so the next tick shows it again. stopBlinking restores VISIBLE whatever the phase.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Reads the service position into the seek bar and elapsed text, then reposts itself 1000 ms
     * later only while the service is playing, so a pause ends the loop after one more run. A
     * position of -1 shows as 0:00.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public final void run() {
                    if (audioService != null && seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(
                                    TimeFormat.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }

                    }
                }
            };

    /**
     * Builds share text of the form title (artist, album, year) followed by the uri, leaving out
     * empty parts. Example: title Song, artist Ann, no album, year 1999 and a uri u give Song
     * (Ann, 1999) u. With no title the uri alone is used; with neither the result is empty.
     */
    private String getListeningToText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket appears only if at least one detail exists; details are
                // comma-separated in artist, album, year order, so album and year alone give Song
                // (Album, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // The uri is appended after a space only when hasUri reports one.
                if (item.hasUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // Without a title the uri is used whether or not hasUri reports one, as long as it
                // is non-empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // Wrapped in the listening_to format, unless text is "".
        return (text.length() == 0) ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Stores the request before asking. The permission result only carries the request code (which
     * equals type), so onRequestPermissionsResult reads the item from pendingItemId. type 1, 2 and
     * 3 map to the ringtone, notification and alarm types. When the permission is already
     * granted, the sound is set at once and the pending pair is cleared.
     */
    private void requestStoragePermission(int type, int itemId) {
        pendingPermissionType = type;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request goes through an explanation
            // dialog first. Its positive button asks with pendingPermissionType as request code;
            // the negative button, any other button or a cancel drops the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio142467.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No rationale needed: ask straight away with type as the request code, which
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setSoundFromTrack(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromTrack(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromTrack(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * maxAgeMillis is passed through to the playlist manager. onCreate and onRestart pass
     * DateUtils.DAY_IN_MILLIS, one day. onCreate passes 0 while track info is
     * showing or being fetched.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager service runs the load asynchronously and answers with a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver turns into showing the
        // playlist or a full expand.
        Intent intent = new Intent("com.calvotia.rezpectordev.Audio142467.PlaylistManager.action.LOAD", null,
                this, Audio142467_PlaylistManager.class);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME",
                "Audio142467_playlist.json");
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog 2 fields from a stream item and its metadata. Example: item title Radio X
     * with song title Tune gives Radio X, a blank line, then Tune. With no usable metadata only
     * the item title and description remain.
     */
    private void setStreamInfo(AudioItem item, StreamInfo metadata) {
        // The check against StreamInfo.empty() is by identity, so it matches only the object
        // that empty() returns.
        if (metadata != null && metadata != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline from serverStatus, where 0 means offline, then current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.serverStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch ends. The task and pending item are cleared at once, and the dialog work
     * is posted to the handler so it runs on the main thread. There the progress dialog is removed
     * and the fields are filled before showDialog(2), so onPrepareDialog reads fresh values;
     * showingTrackInfo is set first because onPrepareDialog fills the view only when it is true.
     */
    void onTrackInfoReady(final AudioItem item, final StreamInfo metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setStreamInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the current icon with primaryColor and keeps its drawable; SEQUENTIAL and
     * anything else reset the shuffle icon and use indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity playlist and to the service's, reshuffling when turning
     * shuffle on. The service copy is reshuffled only when hasSameOrder reports a different order
     * from the activity's, or there is no activity playlist. The mode name is committed under
     * PLAYLIST_MODE, where getShuffleMode reads it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // A named file reachable from any component of the app under the same name, unlike the
        // per-activity file that saveListState writes through getPreferences.
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.calvotia.rezpectordev.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Button taps pass a message and menu items pass null, so only taps show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in indicatorColor; ONE_TRACK switches to the repeat-one icon
     * and ALL_TRACKS back to the plain icon, both in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode even when it holds another playlist, then the activity playlist
     * and indicator follow; the name is committed under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.calvotia.rezpectordev.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons; it tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when the caller says playing and the service is on this activity's
     * playlist; otherwise play is shown. Views are found lazily and a missing one is skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * service maps that uri to.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * A live item whose uri equals lastBadUri gets no new fetch. onPrepareDialog shows it with
     * empty metadata instead.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Asks the user to open the system write-settings screen for this package. Request code 50
     * brings the answer back to onActivityResult, which reads the pending pair stored here because
     * that screen returns no item.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        pendingPermissionType = type;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: uri points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Gives a newly loaded playlist to the service while keeping its place. Both callers assign
     * the field first, so playlist and newPlaylist are the same object here. If the service
     * playlist is a different one that still matches, its current index is kept when it points at
     * the service's current item; otherwise that item is looked up in the new list by item, then
     * by uri.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.sameAs(playlist)) {
                    // A service working on an unrelated playlist keeps it; the new list is not
                    // handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: index 3 with a two-track new list fails isValidIndex, so the new
                    // list keeps its own index; -1 from a failed lookup is skipped the same way.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's current playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which hands the new one over
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages show nothing; the toast is created on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the two tints and applies them. color -1 means take the text colour of the toolbar
     * theme; if that theme attribute resolves to 0, primaryColor keeps its previous value.
     * indicatorColor starts as primaryColor and is replaced by the theme's secondary text colour,
     * computed with primaryColor passed in.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        indicatorColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), primaryColor);
        }
        // Play, pause, previous, next, the title and both times take primaryColor; the shuffle and
        // repeat indicators take indicatorColor whatever their mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    // type: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
    private void setSoundFromTrack(int index, int type) {
        // Checks run in a fixed order, each ending in its own toast: external storage mounted, a
        // playlist present, a valid index, not a live stream, and, for ringtones, a
        // telephony-capable device. type must be one of those three, because getSoundTypeName
        // throws on anything else.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An invalid index, such as -1 left by a cleared pending pair, yields no item and
                // the could-not-get toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work from the item, the playlist folder and
                        // the RingtoneManager type, and reports back with RINGTONE_SET or ERROR
                        // broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calvotia.rezpectordev.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.calvotia.rezpectordev.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.calvotia.rezpectordev.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * No-op when the layout has no time_total view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the activity playlist to index even if nothing then starts. Playback starts only when
     * the adapter has a row there and the service is known: the playlist is handed over with start
     * position 0 and autoplay off, then a play intent carries TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((audioListAdapter != null ? audioListAdapter.getItem(index) : null) != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.calvotia.rezpectordev.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title makes the next updateSeekBar write the service's
            // now-playing text.
            trackTitleView = null;
            // After onServiceDisconnected audioService is still set but serviceBound is false, so
            // the play intent is also used to bind again; otherwise the seek bar is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Accepts only the three RingtoneManager types. Any other value throws
     * IllegalArgumentException, so callers must map menu types (1, 2, 3) to these codes first.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Asks the manager for a full rebuild from the four track resource arrays. The seed playlist
     * built here, carrying id, modes and owner, is handed over through the static setPlaylist
     * before the intent starts, and the manager is told to save after expanding. The spinner shows
     * until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calvotia.rezpectordev.Audio142467.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio142467_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio142467/playlist_604878_417767_142467";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio142467_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio142467_track_files);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio142467_track_titles);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio142467_track_descriptions);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio142467_track_types);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME",
                "Audio142467_playlist.json");
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * statusText is stored even without a title view, so save, restore and the no_track
     * comparisons see it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Creates the adapter on first use and swaps the playlist afterwards, then scrolls to the
     * listIndex saved by saveListState, 0 by default.
     */
    private void updatePlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The activity fills three of the constructor's parameters; it implements the
                // click and menu listener interfaces the adapter calls back.
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio142467, cacheService));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh plays track 0 when the service is stopped, or paused on another
            // playlist; by Java precedence the condition reads isStopped() || (isPaused() &&
            // !active). The flag is cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean active = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !active) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The stored name wins and its default is OFF, so the fallbacks below run only when no
     * preferences object is returned. valueOf throws IllegalArgumentException if the stored text
     * is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.calvotia.rezpectordev.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as default; the playlist and
     * service are consulted only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.calvotia.rezpectordev.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with -1 (none visible) becoming 0, plus the playlist's
     * state name and current index, in this activity's own preferences file. onPause and the
     * refresh action call it; updatePlaylistView reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Whether the service is working on this activity's playlist. It gates controls, seeking,
     * service broadcasts and the current-track menu entries, so a service busy with another
     * playlist leaves this screen alone.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony. Only a reported PHONE_TYPE_NONE turns the
     * ringtone option off.
     */
    private boolean hasTelephony() {
        // getSystemService may return null here, which hasTelephony reads as telephony present.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh action for an indeterminate progress view. Before the menu exists it sets
     * progressPending instead, which onCreateOptionsMenu replays.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Stops the timer and leaves the time visible, so a stop during a hidden phase does not leave
     * it invisible. Nothing happens before the time view is found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears progressPending as well, so a menu built later does not bring the spinner back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Refreshes the seek bar from the service. It is enabled only when the service is on this
     * playlist; then the max is the track duration, position and times are shown with -1 for
     * either read as 0:00, and progressUpdater is started if playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call. User drags seek the service only while this
                // playlist is active, and the elapsed text follows the drag either way; changes
                // made in code are ignored through fromUser.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Used when the service stops: the bar goes to 0 and the elapsed time to 0:00, with the bar
     * looked up if not cached.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Hands the playlist to the manager through the static setPlaylist before the intent starts,
     * so the service saves that object to the playlist file. The PLAYLIST_SAVED answer is ignored
     * by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.calvotia.rezpectordev.Audio142467.PlaylistManager.action.SAVE", null,
                this, Audio142467_PlaylistManager.class);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME",
                "Audio142467_playlist.json");
        Audio142467_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Both indicators follow the persisted modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Menu group ids encode the action and item ids the track index, which onContextItemSelected
     * decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Info and the cache entries
     * need a non-null item; ringtone also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // The download and cache entries, as the track's cache status and the player
                // allow them.
                CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
                // current needs the service on this playlist at this index; the playing flag also
                // needs the service to be playing.
                boolean current = isPlaylistActive() && playlist.isCurrentIndex(index);
                AudioListAdapter.addCacheEntries(menu, index, item, cacheItem, current, current && audioService.isPlaying());
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. The result code is not used;
     * canWriteSettings decides. If writing is now allowed and a request is still pending, the flow
     * continues with the storage permission step; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingPermissionType, pendingItemId);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity playlist to the service and plays its current index, 0 without a
     * playlist, with PLAYER_TYPE 0. Pause and stop are sent as service intents whatever playlist
     * the service holds.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.calvotia.rezpectordev.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.calvotia.rezpectordev.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next are done by the service.
                // Otherwise only the activity playlist's current index moves and the list redraws,
                // with nothing played.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles on the persisted mode; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF, each step with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the group ids set by onCreateTrackContextMenu and the adapter's cache entries,
     * with the item id as track index. An item id of -1 and unknown groups go to the base class;
     * handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 use the write-settings check first, then the storage permission.
                // The type passed on (1, 2, 3) is later mapped to the ringtone, notification and
                // alarm types.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // Share uses the track's listening-to text, or a listening-to line with the app
                // name when that is empty.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String text = getListeningToText(track);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, LocaleUtils.getString(this, appNameResId))
                                        : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // The group 6 entry exists only for non-null items; the track is remembered in
                // pendingTrackItem and saved with instance state while the progress dialog is up.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live track, 11 sending AUTOPLAY
                // true and 12 false on the intent path. Without a bound cache service a DOWNLOAD
                // intent starts AudioCacheService; an AUTOPLAY true answer makes
                // AudioCacheServiceReceiver play the track.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.calvotia.rezpectordev.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvotia.rezpectordev.extra.FROM_URI", track.uri);
                                intent.putExtra("com.calvotia.rezpectordev.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.calvotia.rezpectordev.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvotia.rezpectordev.extra.FROM_URI", track.uri);
                                intent.putExtra("com.calvotia.rezpectordev.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both just play the track at the index.
                case 14:
                    playTrack(itemId);
                    break;
                case 15:
                    playTrack(itemId);
                    break;
                // Pause and stop apply only to the current track of this playlist in the service;
                // other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restart: for the current track of this playlist the service seeks to 0 and the
                // cached progress is reset; for other tracks only the cached progress is reset,
                // which needs the cache service. The list redraws when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.calvotia.rezpectordev.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvotia.rezpectordev.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Order matters: the controls stub is inflated before buttons are wired, saved state is read
     * before choosing the playlist source, and colours are applied last, once the controls exist.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        setToolbarTitle(R.string.Audio142467_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place instead of replacing it with
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            // If inflating yields nothing, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = LocaleUtils.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // Restores the dialog, status and menu state written by onSaveInstanceState under the same
        // keys. trackInfoPending is true when a fetch was under way or the info dialog was
        // showing.
        if (inState != null) {
            showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            lastBadUri = inState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) inState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = inState.getString("TrackInfoTitle");
            trackInfoAlbum = inState.getString("TrackInfoAlbum");
            trackInfoArtist = inState.getString("TrackInfoArtist");
            trackInfoYear = inState.getString("TrackInfoYear");
            trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            trackInfoDescription = inState.getString("TrackInfoDescription");
            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
            statusText = inState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = inState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = inState.getBoolean("NeedRefreshAction");
            playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        refreshPending = false;
        // With the manager idle, an expandable playlist is loaded through it and the refresh
        // action is enabled; otherwise the playlist is built from the four resource arrays at once
        // with the persisted modes and shown.
        if (!Audio142467_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio142467_track_types,
                    R.array.Audio142467_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio142467/playlist_604878_417767_142467";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio142467_track_files,
                        R.array.Audio142467_track_titles,
                        R.array.Audio142467_track_descriptions,
                        R.array.Audio142467_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else {
            // The manager's playlist shows until its broadcast brings the one it is working on.
            playlist = Audio142467_PlaylistManager.getPlaylist();
            if (playlist != null) {
                updatePlaylistView();
            }
            // Only a fresh start recomputes expandability and the refresh action; after recreation
            // the restored flags are kept.
            if (inState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio142467_track_types, R.array.Audio142467_track_files);
            }
            // An expand in progress shows the spinner, which stays pending until the menu exists.
            if (Audio142467_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyControlColors for the toolbar theme's colours; onToolbarSwatchReady may
        // recolour later.
        applyControlColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info alert and 3 the indeterminate progress shown during a
     * fetch. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress aborts the fetch and removes dialog 3, so the next
                // showDialog(3) builds a new one; with no task running the cancel does nothing
                // more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share shows as an action icon when enabled and is removed otherwise.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; a spinner requested earlier
        // is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops a running fetch and drops the service reference; unbinding has already been done in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Share: with a track in the service, the now-playing text (skipped when it equals
            // no_track) and the current item's uri; without one, the activity playlist's current
            // item. Empty text falls back to a listening-to line with the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningToText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, LocaleUtils.getString(this, appNameResId))
                        : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Refresh saves the list position first, so updatePlaylistView can scroll back to it
            // after the expand.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            // Shuffle items leave handled false, so the base class also receives them; repeat
            // items count as handled only with a playlist.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Go to current track only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is stored on every pause, so it survives leaving the screen.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2: each optional section has a heading, a line and a text, shown together when
        // its string is non-empty and hidden together otherwise. The title falls back to
        // track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is posted to the scroll view, so it runs after this
                        // callback returns with the new text set. It is restored only when a
                        // description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem. Live streams use MetadataTask;
            // files use AssetInfoTask or FileInfoTask. All of them end in a listener that
            // removes this dialog.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewUri(item.uri)) {
                        this.pendingTrackItem = item;
                        MetadataTask shoutcastTask = new MetadataTask(new Audio142467_TrackDownloadListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoReady(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    TrackInfoCallback fileListener = new Audio142467_TrackInfoFetchCallback(this, item);
                    // Assets are opened as file descriptors here; other files go to FileInfoTask
                    // by uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Assets live under the playlist folder when it has one. Example:
                            // folder audio and uri a.mp3 open audio/a.mp3; a null or empty folder
                            // opens a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;
                            // The item's own info is posted, so it runs after this prepare callback
                            // returns instead of during it.
                            if (handler != null) {
                                handler.post(new Audio142467_TrackInfoEmptyRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask remoteTask = new FileInfoTask(fileListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio142467_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entry for the persisted shuffle and repeat modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestStoragePermission and map to the ringtone,
     * notification and alarm types. The pending pair is cleared in every case, including
     * an empty result array from an interrupted request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // pendingItemId still holds the index stored before the request; it is cleared
                // below after use.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    /**
     * Back from the background, an expandable playlist is refreshed: EXPANDED status re-runs the
     * expand, SAVED reloads with a one-day age limit, and other statuses do nothing. Ads are
     * refreshed on this path too.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio142467_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken live from the dialog only
     * while it shows; otherwise no key is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and PLAYER_TYPE 0, and the cache service, then
     * registers four receivers. Each registration is guarded by its field, and onStop unregisters
     * and nulls them, so a repeated start does not register twice. Broadcasts sent while stopped
     * are missed; updateSeekBar and the connection callbacks bring the screen up to date.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.calvotia.rezpectordev.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.calvotia.rezpectordev.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The download cache is bound beside it; cacheConnection syncs the list with it.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvotia.rezpectordev.broadcast.STATE_CHANGED");
            filter.addAction("com.calvotia.rezpectordev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvotia.rezpectordev.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvotia.rezpectordev.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvotia.rezpectordev.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvotia.rezpectordev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvotia.rezpectordev.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvotia.rezpectordev.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.calvotia.rezpectordev.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.calvotia.rezpectordev.Audio142467.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvotia.rezpectordev.Audio142467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvotia.rezpectordev.Audio142467.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvotia.rezpectordev.Audio142467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvotia.rezpectordev.Audio142467.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart: an expandable playlist is saved unless the manager is busy, the sync task is
     * cancelled, both services are unbound and the receivers removed. Cached views are dropped so
     * the next start finds them again, and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio142467_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBindRequested alone is enough, so a bind that never connected is still undone.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour, which leaves the bar background alone; the text colour is
        // applied regardless, -1 making applyControlColors use the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.calvotia.rezpectordev.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calvotia.rezpectordev.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED take the manager's playlist, reapply the
     * persisted modes, sync it into the service, redraw and update the indicators; LOADED also
     * saves it and refreshes the seek bar and blinking. NOT_LOADED starts a full expand, EXPANDED
     * and an ERROR with ERROR_EXPANDING hide the spinner, and SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.calvotia.rezpectordev.Audio142467.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced: the service is updated only when it
                // exists and holds no playlist or one matching the old activity playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio142467_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // The loaded playlist, now carrying the persisted modes, is saved back through
                    // the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.calvotia.rezpectordev.Audio142467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The manager could not provide a playlist, so a full expand from resources is
                // started.
                expandPlaylist();
            } else if ("com.calvotia.rezpectordev.Audio142467.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio142467_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.calvotia.rezpectordev.Audio142467.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.calvotia.rezpectordev.Audio142467.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus, since valueOf throws on anything else; a
                // missing extra is ignored.
                String status = intent.getStringExtra("com.calvotia.rezpectordev.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /** DOWNLOADED or ALREADY_IN_CACHE: a download asked with autoplay plays its track. */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("com.calvotia.rezpectordev.extra.AUTOPLAY", false) && (playlist != null)) {
                // A uri not in this playlist gives -1 and nothing plays.
                int index = playlist.indexOfUri(intent.getStringExtra("com.calvotia.rezpectordev.extra.FROM_URI"));
                if (index >= 0) {
                    playTrack(index);
                }
            }
        }
    }

    /**
     * Service broadcasts are ignored unless the service is on this activity's playlist.
     * STATE_CHANGED drives buttons, blinking and progress and then redraws the list,
     * POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, ERROR shows its
     * message, and TRACK_CHANGED changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.calvotia.rezpectordev.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.calvotia.rezpectordev.extra.STATE");
                    intent.getIntExtra("com.calvotia.rezpectordev.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name; valueOf throws on an unknown
                    // name and on null.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows pause, stops blinking and resets the elapsed time before
                        // playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets progress and shows play; the title is blanked unless it
                        // is the no_track text.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        // Playing calls updateSeekBar, which restarts progressUpdater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused blinks the elapsed time; progressUpdater stops reposting once
                        // isPlaying is false.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvotia.rezpectordev.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is missing.
                        int position = intent.getIntExtra("com.calvotia.rezpectordev.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.calvotia.rezpectordev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.calvotia.rezpectordev.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text while the service is stopped is
                    // blanked when the current title is set and is not no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setStatusText(nowPlaying);
                } else if (!"com.calvotia.rezpectordev.broadcast.TRACK_CHANGED".equals(action)
                        && "com.calvotia.rezpectordev.broadcast.ERROR".equals(action)) {
                    // A missing message leaves the title as it is.
                    String errorMessage = intent.getStringExtra("com.calvotia.rezpectordev.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the background pass reads the playlist and both
         * services through it.
         */
        Audio142467 activity;

        /**
         * Walks the playlist on the task's worker thread and reports whether any cache entry
         * changed. With the audio service, stale downloaded flags are cleared, queued items are
         * downloaded when auto-download is on, leftover PLAYING or STREAMING marks on other items
         * become STOPPED, and the current item of an active playlist is marked STREAMING, PLAYING
         * or PAUSED. Without it only stale downloaded flags are cleared. Cancelling ends the loop
         * early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean active = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With another playlist in the service, items are compared with
                    // AudioItem.empty(), and the status updates below that need active do not run.
                    AudioItem current = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded flag is kept only while caching is enabled and the
                                // file exists. Example: turning caching off clears the flag on
                                // every downloaded entry of this playlist.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus state = cacheItem.status;
                                // With auto-download on, a QUEUED entry starts downloading if the
                                // item is downloadable and not live; that alone does not set
                                // changed.
                                if (autoDownload && state == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING)
                                        && (!active || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked from the service's state; a service
                            // neither playing nor paused leaves the mark as it is.
                            if (active && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getCacheItem(uri).downloaded
                                    && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only for an uncancelled pass that changed something. Example: a stale
         * PLAYING mark turned to STOPPED returns true and triggers notifyDataSetChanged.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
