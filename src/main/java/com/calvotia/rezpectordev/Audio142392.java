/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * AudioListAdapter, and drives playback by sending action Intents to a bound AudioService, while a
 * bound AudioCacheService keeps track of downloads. onCreate either builds the playlist from
 * resource arrays or asks Audio142392_PlaylistManager to load or expand it, and the manager's
 * results come back as broadcasts to PlaylistManagerReceiver. onStart binds both services and
 * registers four broadcast receivers, and onStop undoes all of them, so the service and view
 * fields are only current between those two calls. Shuffle and repeat modes live in shared
 * preferences and are copied into both the activity's playlist and the service's playlist.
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
import android.graphics.Color;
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

/**
 * A simple audio player with a playlist.
 */
public class Audio142392 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener,
                AudioListAdapter.TrackMenuListener {

    // Context menu groups
    private static final int TYPE_RINGTONE =                    1;
    /**
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM double as permission request codes.
     * startSaveWithPermission passes the type to requestPermissions and onRequestPermissionsResult
     * switches on it, so these three values must not clash with other request codes the activity
     * receives. TYPE_SHARE and TYPE_TRACK_INFO serve only as menu groups.
     */
    private static final int TYPE_NOTIFICATION =                2;
    private static final int TYPE_ALARM =                       3;
    private static final int TYPE_SHARE =                       4;
    private static final int TYPE_TRACK_INFO =                  6;
    /**
     * Groups 11 to 19 are matched in onContextItemSelected. Each one routes the item's id, taken
     * as a playlist position, to one of the download, cache or playback helpers below.
     * MENU_GROUP_PLAY and MENU_GROUP_RESUME both lead to playTrackAt.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_CACHE =    11;
    private static final int MENU_GROUP_DOWNLOAD_OR_CACHE =     12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD =       13;
    private static final int MENU_GROUP_PLAY =                  14;
    private static final int MENU_GROUP_RESUME =                15;
    private static final int MENU_GROUP_PAUSE =                 16;
    private static final int MENU_GROUP_STOP =                  17;
    private static final int MENU_GROUP_RESTART =               18;
    private static final int MENU_GROUP_STOP_OR_DELETE =        19;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult uses it to resume the stored save once canWriteSettings returns true.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS =        50;

    /**
     * Ids for the managed dialogs. onCreateDialog builds each one once, and onPrepareDialog fills
     * the track info view or starts the info lookup every time showDialog is called with the id.
     */
    static final int DIALOG_TRACK_INFO =                2;
    static final int DIALOG_GETTING_INFO =              3;

    private static boolean firstLaunch = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Texts shown by the track info dialog, together with its scroll offset. showTrackInfo fills
     * them, onSaveInstanceState writes them and onCreate reads them back, so onPrepareDialog can
     * refill the dialog after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for DIALOG_GETTING_INFO. It is set before showDialog
     * and cleared by showTrackInfo, by a failed asset open, by cancelling the dialog and in
     * onDestroy. It is saved as a Parcelable, so a lookup that was running survives recreation.
     */
    AudioItem pendingItem;
    InfoTask infoTask;
    /**
     * Uri of a live stream whose metadata is not fetched again; isNewUri compares against it, and
     * it is saved and restored with the instance state. Being volatile, a write on one thread is
     * seen by the next read on another.
     */
    volatile String lastBadUri;
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList with a service reference, or the next service connection,
     * starts track 0 and clears the flag.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set by showRefreshProgress when no refresh menu item exists yet, so that onCreateOptionsMenu
     * shows the spinner once the item is created. It is saved with the instance state, so progress
     * that was showing before a rotation comes back afterwards.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHandle pendingInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds -1 until onCreate resolves the app name resource. Share text falls back to that name
     * when no track text can be built.
     */
    int appNameResId = -1;
    /**
     * The save action and track position waiting on a permission answer, or -1 for none.
     * startSaveWithPermission and requestWriteSettingsPermission set both together, and every
     * refusal, cancel or completion resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * Starting values only. applyColorTheme, called from onCreate and from onToolbarSwatchReady,
     * replaces both before any control is tinted.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceStarting is true from the moment bindService is called until onStop, and serviceBound
     * from onServiceConnected until onStop or a disconnect. onStart binds only when both are
     * false, and playTrackAt binds when serviceBound is false.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility that the blink timer applies on its next tick; it flips after each tick.
     */
    private boolean blinkOn = false;
    /**
     * The activity is created on the main thread, so this handler uses that thread's looper.
     * Runnables posted by onPrepareDialog and showTrackInfo therefore run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;

    @Override
    protected void
    setContentView() {
        // audio_main must provide the music_controls stub and the recycler that onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean
    isDetailActivity() {
        return false;
    }

    @Override
    protected boolean
    isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean
    getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String
    getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The empty body does not call the base class, so leaving this screen by user action runs no
     * base handling here.
     */
    @Override
    protected void
    onUserLeaveHint() {
    }

    /**
     * The checked states are rebuilt from shared preferences on every prepare, so they follow
     * changes made by the shuffle and repeat indicators as well as by this menu. For example, a
     * stored REPEAT_MODE of ALL_TRACKS checks repeat_mode_all, OFF falls to the default and checks
     * repeat_mode_off, and a stored SHUFFLE checks shuffle_mode_on.
     */
    @Override
    public boolean
    onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
                item = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)?
                                        R.id.shuffle_mode_off: R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean
    onCreateOptionsMenu(Menu menu) {
        // The share action is either pinned to the toolbar or removed. The refresh item is kept
        // only when needRefreshAction is set, and its reference is stored for showRefreshProgress.
        // Progress may have been requested before the menu existed, in which case progressPending
        // carries that request here.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A white background swatch leaves the controls panel color unchanged, but the title color is
     * still passed on. applyColorTheme treats a white title color as a request to use the toolbar
     * theme's text color.
     */
    @Override
    protected void
    onToolbarSwatchReady(int bgColor, int titleColor) {
        // The toolbar background color is used on the background panel
        if (bgColor != Color.WHITE) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(titleColor);
    }

    @Override
    public String[]
    getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean
    isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void
    onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            /*
             * Because we may need to ask for permission, we just come back from asking to
             * see if we should continue back to the original operation.
             */
            case REQUEST_CODE_WRITE_SETTINGS:
                // Whether access was granted is read back from canWriteSettings rather than from
                // resultCode. On success the stored action goes on to the storage-permission step
                // in startSaveWithPermission; otherwise the pending action is dropped.
                if (this.canWriteSettings()) {
                    if ((pendingType != -1) && (pendingIndex != -1)) {
                        this.startSaveWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void
    onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads, so renaming one on only one side
        // loses that value without any error. The scroll offset is read from the live view only
        // while the info dialog is showing; otherwise no offset is written at all.
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void
    onRestoreInstanceState(Bundle savedInstanceState) {
        // Only the base class restores here; this activity reads its own keys in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object
    onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change handover; onPause resets the flag to false.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean
    isPlayingThisPlaylist() {
        // True only when a service reference exists, this activity has a playlist and the
        // service's playlist matches it. The prev and next buttons, the playback broadcasts, the
        // seek bar, the play/pause buttons and the context menu cache entries all depend on this
        // test.
        return ((this.audioService != null)
                    && (this.playlist != null)
                    && (this.playlist.matches(this.audioService.getPlaylist())));
    }

    private void
    setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        // The activity's list is reshuffled at once when SHUFFLE is chosen. Choosing SEQUENTIAL
        // only sets the mode field and does not reorder the list here.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (this.audioService != null)? this.audioService.getPlaylist(): null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder reports false against the
                // activity's list, which was just shuffled, or when the activity has no list.
                boolean shuffle = ((this.playlist != null)? !audioServicePlaylist.hasSameOrder(this.playlist): true);
                if (shuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);
        // The mode is stored under PLAYLIST_MODE in the same named preferences file that
        // loadShuffleMode reads. commit writes synchronously, so a read right afterwards sees the
        // new mode. A toast appears only for a non-empty message: the indicator passes text, and
        // the options menu passes null.
        SharedPreferences prefs = this.getSharedPreferences("com.calvotia.rezpectordev.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            this.showToast(statusMessage);
        }
    }

    private void
    setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        // The service is told through setRepeatMode, while the activity's list field is set
        // directly. Both steps happen even when the two hold the same list.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        // The mode is stored under REPEAT_MODE for loadRepeatMode and onPrepareOptionsMenu. As
        // with shuffle, only the indicator path passes a toast message.
        SharedPreferences prefs = this.getSharedPreferences("com.calvotia.rezpectordev.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            this.showToast(statusMessage);
        }
    }

    @Override
    public boolean
    onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh first saves the scroll position and current track, then asks the
                // playlist manager to expand the list again. The result arrives as a
                // PLAYLIST_EXPANDED or ERROR broadcast.
                this.savePlaybackState();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                                               null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                {
                    // Share text comes from the service whenever it has a track, even if it is
                    // playing another list. It is the listening_to line with the now-playing text,
                    // which is skipped when that text is the no_track string, followed by a space
                    // and the current item's uri. For example, the text Song and the uri U give
                    // the formatted line followed by " U". Without a service track, buildTitle
                    // describes this list's current item instead.
                    String aboutToListenTo = "";
                    if ((this.audioService != null) && this.audioService.hasTrack()) {
                        String trackText = this.audioService.getNowPlayingText();
                        if ((trackText != null) && (trackText.length() > 0)
                            && (!trackText.equals(this.getString(R.string.no_track)))) {
                            aboutToListenTo = this.getString(R.string.listening_to, trackText);
                        }
                        AudioItem currentAudioItem = this.audioService.getCurrentItem();
                        if ((currentAudioItem != null) && (currentAudioItem.hasUri())) {
                            if (aboutToListenTo.length() > 0) {
                                aboutToListenTo = aboutToListenTo + " ";
                            }
                            aboutToListenTo = aboutToListenTo + currentAudioItem.uri;
                        }
                    } else {
                        if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                            aboutToListenTo = buildTitle(this.playlist.getCurrentItem());
                        }
                    }
                    // With nothing to describe, the share text names the app instead.
                    String shareText = (aboutToListenTo.length() == 0)?
                                   this.getString(R.string.listening_to,
                                            LocaleUtils.getString(this, this.appNameResId)):
                                   aboutToListenTo;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    this.startActivity(intent);
                    handled = true;
                }
                break;
            // The shuffle items leave handled false, so the base class is still offered them after
            // the mode is set.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items are acted on only when a playlist is loaded; otherwise the item falls
            // through to the base class.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This item only shows a message; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // The playlist view
    private void
    refreshList() {
        // The adapter is created once, with this activity passed three times, the playlist, the
        // row layout and the cache service, which is null until the cache service binds. Later
        // calls only swap in the current playlist, so the RecyclerView keeps its adapter. The list
        // then scrolls to listIndex, the first fully visible row saved by savePlaybackState. A
        // pending refresh starts track 0 when the service is stopped, or when it is paused on a
        // different list.
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(
                                                this,
                                                this,
                                                this,
                                                this.playlist,
                                                R.layout.audio_list_row_audio142392,
                                                this.cacheService));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.refreshPending && (this.playlist != null) && (this.audioService != null)) {
                boolean playlistIsSame = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                    || (this.audioService.isPaused() && !playlistIsSame)) {
                    this.playTrackAt(0);
                }
                this.refreshPending = false;
            }
        }
    }

    private void
    playTrackAt(int position) {
        // The activity's current index is set before the service is started, and the same list
        // object is handed to the service, so the adapter and the service agree on the track.
        // Nothing starts unless the adapter returns an item for the position and a service
        // reference exists.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(
                                this.audioService.getPlayAction(),
                                null, this, this.audioService.getClass());
            intent.putExtra("com.calvotia.rezpectordev.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing trackTitleView makes the next updateSeekBar fetch the title from the
            // service again, because it sets the title only when that field is null.
            this.trackTitleView = null;
            // Without a bound service, the play intent is also used as the bind intent, and
            // onServiceConnected refreshes the seek bar. When the service is already bound, the
            // seek bar is refreshed right away.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void
    downloadOrCacheTrackAt(int position, boolean autoplay) {
        // Only downloadable items that are not live streams are fetched. A bound cache service is
        // called directly; before it binds, the same download is started through an intent
        // carrying the uri and the autoplay flag. AudioCacheServiceReceiver reads an AUTOPLAY
        // extra from the download broadcasts to decide whether to play the track.
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(position);
            if ((item != null) && item.isDownloadable() && (!item.type.isLiveStream())) {
                if (this.cacheService != null) {
                    this.cacheService.download(item.uri, false, autoplay);
                } else {
                    Intent intent = new Intent("com.calvotia.rezpectordev.AudioCache.action.DOWNLOAD", null,
                                               this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.calvotia.rezpectordev.extra.FROM_URI", item.uri);
                    intent.putExtra("com.calvotia.rezpectordev.extra.AUTOPLAY", autoplay);
                    this.startService(intent);
                }
            }
        }
    }

    private void
    stopOrDeleteTrackAt(int position) {
        // Removes the track's cached copy, either directly through the bound cache service or,
        // before it binds, through a DELETE intent. A position with no item does nothing.
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(item.uri);
                } else {
                    Intent intent = new Intent("com.calvotia.rezpectordev.AudioCache.action.DELETE", null,
                                               this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.calvotia.rezpectordev.extra.FROM_URI", item.uri);
                    this.startService(intent);
                }
            }
        }
    }

    private void
    playOrPauseTrackAt(int position) {
        // Acts only when the position is the service's current track in a matching list; for any
        // other position this menu choice does nothing. startPosition and autoplay are reset
        // before the pause intent is sent.
        if (this.audioService != null) {
            boolean playlistIsSame = (this.playlist != null)
                                        && this.playlist.matches(this.audioService.getPlaylist());
            if (playlistIsSame && this.playlist.isCurrentIndex(position)) {
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPauseAction(),
                                           null, this, this.audioService.getClass());
                this.startService(intent);
            }
        }
    }

    private void
    playOrStopTrackAt(int position) {
        // Same test as playOrPauseTrackAt, but this one sends the stop action.
        if (this.audioService != null) {
            boolean playlistIsSame = (this.playlist != null)
                                        && this.playlist.matches(this.audioService.getPlaylist());
            if (playlistIsSame && this.playlist.isCurrentIndex(position)) {
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getStopAction(),
                                           null, this, this.audioService.getClass());
                this.startService(intent);
            }
        }
    }

    private void
    restartTrackAt(int position) {
        // For the current track, the service seeks to 0 and the stored cache progress is reset.
        // For any other track only the stored progress is reset, and only when the cache service
        // is bound. needChange stays false when neither applies, and then the list is not redrawn.
        if ((this.audioService != null) && (this.playlist != null)) {
            boolean needChange = false;
            boolean playlistIsSame = this.playlist.matches(this.audioService.getPlaylist());
            if (playlistIsSame && this.playlist.isCurrentIndex(position)) {
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                this.audioService.seekTo(0);
                if (this.cacheService != null) {
                    this.cacheService.setProgress(this.playlist.getUri(position), 0);
                }
                needChange = true;
            } else {
                if (this.cacheService != null) {
                    this.cacheService.setProgress(this.playlist.getUri(position), 0);
                    needChange = true;
                }
            }
            if (needChange) {
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void
    onClick(View v) {
        // Each control works by starting the service with an action intent, and the service's
        // replies arrive as broadcasts to AudioServiceReceiver. Prev and next go to the service
        // only when it plays this list. Otherwise they move this list's own current index and
        // redraw the rows, so the next play picks up the new track.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(
                                        this.audioService.getPlayAction(),
                                        null, this, this.audioService.getClass());
                    // Play resumes at this list's current index, or at 0 with no list, and asks
                    // for player type 0.
                    int index = (this.playlist != null)? this.playlist.getCurrentIndex(): 0;
                    intent.putExtra(
                        "com.calvotia.rezpectordev.extra.TRACK_INDEX",
                        index);
                    intent.putExtra(
                        "com.calvotia.rezpectordev.extra.PLAYER_TYPE",
                        0);
                    this.startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(),
                                               null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                                               null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                                        this.audioService.getPreviousAction(),
                                        null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                                        this.audioService.getNextAction(),
                                        null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator flips between SEQUENTIAL and SHUFFLE, starting from the
                // stored mode, and confirms the change with a toast.
                Playlist.ShuffleMode mode = this.loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                        this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                        this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For
                // example, a stored ONE_TRACK becomes ALL_TRACKS and the repeating_all_songs toast
                // is shown.
                Playlist.RepeatMode mode = this.loadRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                           this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                           this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                           this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds share text: the title, then any of artist, album and year in parentheses, then the
     * uri, all inside the listening_to string. Example: title Song, artist A, album B, no year,
     * uri U gives "Song (A, B) U". Without a title only the uri is used; a null item, or one with
     * neither, gives empty text.
     */
    private String
    buildTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        // Without an artist the list starts at the album: album B and year 1999
                        // give "(B, 1999)", and a year alone gives "(1999)".
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Here hasUri decides whether the uri is appended, while the no-title branch below
                // tests the uri for null or empty itself.
                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }
        // An empty result stays empty so callers can fall back to the app name; anything else is
        // wrapped in the listening_to format.
        return (title.length() == 0) ? "" : this.getString(R.string.listening_to, title);
    }

    private void
    startSaveWithPermission(int type, int index) {
        // pendingType and pendingIndex are stored first because the permission answer arrives
        // later in onRequestPermissionsResult, which receives only the request code. Three paths
        // follow. If permission is already granted, the sound is saved at once and both fields are
        // cleared. If a rationale is due, a confirm dialog asks first. Otherwise the system
        // request is made straight away. The sound type itself is used as the request code.
        this.pendingType = type;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(
                    this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void
                        onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Just return
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingType still equals type here, so the request code
                                    // again names the sound type.
                                    ActivityCompat.requestPermissions(Audio142392.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingType);
                                    break;
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void
                        onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]
                                                  {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        } else {
            // With storage permission held, the sound is set now; any type other than the three
            // sound types is ignored.
            switch (type) {
                case TYPE_RINGTONE:
                    this.setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case TYPE_NOTIFICATION:
                    this.setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case TYPE_ALARM:
                    this.setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void
    requestWriteSettingsPermission(int type, int index) {
        // Stores the pending action, then asks whether to open the system page that grants
        // write-settings access to this package. OK launches that page for a result handled in
        // onActivityResult. Cancel, any other button, or dismissing the dialog drops the pending
        // action.
        this.pendingType = type;
        this.pendingIndex = index;
        this.showConfirmDialog(
            this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void
                onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Just return
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.calvotia.rezpectordev"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void
                onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            });
    }

    @Override
    public void
    onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the sound type chosen in startSaveWithPermission, and pendingIndex still
        // holds the track. An empty grantResults, as when the request is interrupted, counts as a
        // refusal. The pending fields are cleared for every request code, including codes passed
        // on to the base class.
        switch (requestCode) {
            case TYPE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case TYPE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case TYPE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    private boolean
    canWriteSettings() {
        // Before Android 6.0 (API 23) write-settings access is not checked at runtime, so true is
        // returned.
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    private void
    setAsSound(int trackIndex, int type) {
        // Checks run in this order: external storage is mounted, a playlist exists, the index is
        // valid and has an item, the item is not a live stream, and, for a ringtone, the device
        // has telephony. Each failure shows its own toast. On success SetRingtoneService receives
        // the item, the playlist folder and the RingtoneManager type, and its replies arrive as
        // broadcasts that SetRingtoneReceiver listens for.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (this.hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.calvotia.rezpectordev.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.calvotia.rezpectordev.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.calvotia.rezpectordev.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String
    soundTypeName(int type) {
        // Maps the three RingtoneManager types that setAsSound uses to their display names; any
        // other value throws IllegalArgumentException.
        String name = "";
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

    @Override
    public final void
    onTrackClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position >= 0) {
            this.playTrackAt(position);
        }
    }

    @Override
    public boolean
    onContextItemSelected(MenuItem item) {
        // Menu items carry the track's playlist position as item id and the action as group id, so
        // menuId is used as the position throughout. Saving as ringtone, notification or alarm
        // goes through write-settings access first and then storage permission, and either step
        // may wait on the user through pendingType and pendingIndex. An item with id -1, or from
        // any other group, falls through to the base class.
        boolean handled = false;
        int groupId = item.getGroupId();
        int menuId = item.getItemId();
        if (menuId != -1) {
            switch (groupId) {
                case TYPE_RINGTONE:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.startSaveWithPermission(TYPE_RINGTONE, menuId);
                        } else {
                            this.requestWriteSettingsPermission(TYPE_RINGTONE, menuId);
                        }
                    }
                    handled = true;
                    break;
                case TYPE_NOTIFICATION:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.startSaveWithPermission(TYPE_NOTIFICATION, menuId);
                        } else {
                            this.requestWriteSettingsPermission(TYPE_NOTIFICATION, menuId);
                        }
                    }
                    handled = true;
                    break;
                case TYPE_ALARM:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.startSaveWithPermission(TYPE_ALARM, menuId);
                        } else {
                            this.requestWriteSettingsPermission(TYPE_ALARM, menuId);
                        }
                    }
                    handled = true;
                    break;
                case TYPE_SHARE:
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(menuId);
                            if (audioItem != null) {
                                String aboutToListenTo = buildTitle(audioItem);
                                String shareText = (aboutToListenTo.length() == 0)?
                                               this.getString(R.string.listening_to,
                                                        LocaleUtils.getString(this, this.appNameResId)):
                                               aboutToListenTo;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case TYPE_TRACK_INFO:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(menuId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The lookup is not started here. showDialog leads to onPrepareDialog,
                            // which reads pendingItem and launches the matching info task.
                            this.pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_DOWNLOAD_AND_CACHE:
                    this.downloadOrCacheTrackAt(menuId, true);
                    handled = true;
                    break;
                case MENU_GROUP_DOWNLOAD_OR_CACHE:
                    this.downloadOrCacheTrackAt(menuId, false);
                    handled = true;
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it the choice is consumed
                    // but nothing is cancelled.
                    if ((this.playlist != null) && (this.cacheService != null)) {
                        AudioItem audioItem = this.playlist.getItem(menuId);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_PLAY:
                    this.playTrackAt(menuId);
                    handled = true;
                    break;
                case MENU_GROUP_RESUME:
                    this.playTrackAt(menuId);
                    handled = true;
                    break;
                case MENU_GROUP_PAUSE:
                    this.playOrPauseTrackAt(menuId);
                    handled = true;
                    break;
                case MENU_GROUP_STOP:
                    this.playOrStopTrackAt(menuId);
                    handled = true;
                    break;
                case MENU_GROUP_RESTART:
                    this.restartTrackAt(menuId);
                    handled = true;
                    break;
                case MENU_GROUP_STOP_OR_DELETE:
                    this.stopOrDeleteTrackAt(menuId);
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    private boolean
    hasTelephony() {
        // A missing TelephonyManager counts as having telephony, so only a manager reporting
        // PHONE_TYPE_NONE makes this false. For example, on such a device no ringtone menu entry
        // is added, and setAsSound refuses ringtones with the unable_to_set_ringtone_on_wifi
        // toast.
        TelephonyManager manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Inflates the controls, wires the buttons and the list, and restores saved state. It then
     * gets a playlist in one of three ways: a load request to the playlist manager for expandable
     * lists, a direct build from resource arrays for fixed lists, or, while the manager is still
     * busy, the manager's current playlist. Services and receivers are left to onStart.
     */
    @Override
    public void
    onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio142392_activity_title);

        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // With NO_ID the inflated root keeps the id from its own layout. If inflation returns
            // null, the stub is hidden.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields for updatePlayPauseButtons; the other
        // controls are only wired to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in the playback helpers, so
        // audio_main must contain R.id.recycler.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = LocaleUtils.getAppNameResId(this);
        }

        boolean retainedTrackInfoState = false;
        // These keys mirror onSaveInstanceState. A missing key gives null, false or 0, the same as
        // on a fresh start.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUri = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            retainedTrackInfoState = (this.pendingItem != null) || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored status line is shown at once; setTrackTitle finds the title view if the
            // controls were inflated.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.refreshPending = false;
        // While the playlist manager is still loading or expanding, no new load or build is
        // started. The activity only re-reads whether the playlist is expandable and shows
        // progress while the manager is expanding.
        if (!Audio142392_PlaylistManager.isLoading(this)) {
            // Expandability is judged from the track types and files arrays. An expandable list
            // gets a refresh action and is loaded from the manager's saved file, and a
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast follows later.
            this.playlistExpandable = Playlist.isExpandable(this,
                                                            R.array.Audio142392_track_types,
                                                            R.array.Audio142392_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Reload right away while track info is being shown, otherwise allow a day-old copy
                long maxAge = ((!this.showingTrackInfo) && (!retainedTrackInfoState))?
                                DateUtils.DAY_IN_MILLIS: 0L;
                // maxAge is one day on a plain start. It is 0
                // when track info was open or being fetched before recreation.
                this.loadPlaylist(maxAge);
            } else {
                // A fixed list is built here from the four resource arrays with the stored shuffle
                // and repeat modes; its id string is the same one expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio142392/playlist_604878_417767_142392";
                builder = builder.fromResources(this,
                                             R.array.Audio142392_track_files,
                                             R.array.Audio142392_track_titles,
                                             R.array.Audio142392_track_descriptions,
                                             R.array.Audio142392_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.loadShuffleMode();
                builder.repeatMode = this.loadRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // The Playlist manager is currently expanding, and/or loading, the playlist.
            // Since we just re-attached to it, we need to know if it is expandable. Its playlist
            // shows until its broadcast brings the one it is working on.
            this.playlist = Audio142392_PlaylistManager.getCurrentPlaylist();
            if (this.playlist != null) {
                this.refreshList();
            }
            // Expandability is recomputed only on a fresh start; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                                                                R.array.Audio142392_track_types,
                                                                R.array.Audio142392_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio142392_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 is the int value of Color.WHITE, so this first pass takes the active color from the
        // toolbar theme. onToolbarSwatchReady may apply a different color later.
        this.applyColorTheme(-1);
    }

    /**
     * Binds to the playback service and registers its receivers. onStop undoes each step and
     * nulls the fields, so each start registers them exactly once.
     */
    @Override
    protected void
    onStart() {

        super.onStart();

        this.playerMode = PodcastPreferences.getPlayerMode(this);

        /*
         * Bind to our audio service, and register the BroadcastReceiver objects that
         * handle broadcasts from the service and the playlist manager.
         */
        if ((!this.serviceBound) && (!this.serviceStarting)) {
            // serviceStarting is set before binding, so a second onStart before the connection
            // arrives does not bind again. The START intent carries player type 0, the same as the
            // play button.
            this.serviceStarting = true;

            Intent intent = new Intent("com.calvotia.rezpectordev.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calvotia.rezpectordev.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The download cache is bound beside it; cacheConnection syncs the list with it.
        if (!this.cacheBound) {
            // cacheBound takes the result of bindService, so a failed bind leaves it false and the
            // next onStart tries again; onServiceConnected also sets it.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class),
                                               this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            // The receiver listens for five playback actions, and AudioServiceReceiver ignores all
            // of them unless the service is playing this activity's list.
            IntentFilter filter = new IntentFilter("com.calvotia.rezpectordev.broadcast.STATE_CHANGED");
            filter.addAction("com.calvotia.rezpectordev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvotia.rezpectordev.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvotia.rezpectordev.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvotia.rezpectordev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvotia.rezpectordev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvotia.rezpectordev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.cacheReceiver == null) {
            // Only finished or already-cached downloads are received; AudioCacheServiceReceiver
            // uses them to start autoplay.
            IntentFilter filter = new IntentFilter("com.calvotia.rezpectordev.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.calvotia.rezpectordev.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(this.cacheReceiver, filter);
        }

        if (this.playlistReceiver == null) {
            // Load, save, expand and error results from the playlist manager for this screen's
            // playlist.
            IntentFilter filter = new IntentFilter("com.calvotia.rezpectordev.Audio142392.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvotia.rezpectordev.Audio142392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvotia.rezpectordev.Audio142392.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvotia.rezpectordev.Audio142392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvotia.rezpectordev.Audio142392.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Brings the seek bar up to date using whatever service reference is held now.
        // onServiceConnected calls updateSeekBar again once the bind completes.
        this.updateSeekBar();
    }

    @Override
    protected void
    onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status makes the manager
     * expand again; SAVED reloads the saved copy if it is at most one day old.
     */
    @Override
    protected void
    onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio142392_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                this.loadPlaylist(maxAge);
            }
        }
    }


    @Override
    protected void
    onStop() {
        super.onStop();

        // An expandable list is handed back to the playlist manager to be saved, unless a save is
        // already running. Fixed lists are not saved here.
        if (this.playlistExpandable) {
            if (!Audio142392_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }
        // The cache sync task reads this activity's fields in the background, so it is cancelled
        // before the services it uses are unbound.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still connecting is unbound too. Resetting serviceStarting here lets the next
        // onStart bind again.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The seek bar and title view are looked up again after the next start. Clearing seekBar
        // also ends the progressUpdater loop at its next tick.
        this.trackTitleView = null;
        this.seekBar = null;

        // hideRefreshProgress also clears progressPending, so a spinner deferred before the stop
        // is not shown later.
        this.hideRefreshProgress();
    }

    private void
    expandPlaylist() {
        // The manager's current playlist is set to a list built from the id, the modes and the
        // owner only, without fromResources. The intent passes the resource array ids so the
        // manager can fill that list, and asks it to save the result to the same JSON file that
        // loadPlaylist reads. The outcome comes back as a PLAYLIST_EXPANDED or ERROR broadcast,
        // and progress shows until then.
        Intent intent = new Intent("com.calvotia.rezpectordev.Audio142392.PlaylistManager.action.EXPAND", null,
                                   this.getApplicationContext(), Audio142392_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio142392/playlist_604878_417767_142392";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.loadShuffleMode();
        builder.repeatMode = this.loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio142392_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio142392_track_files);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio142392_track_titles);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio142392_track_descriptions);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio142392_track_types);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", "Audio142392_playlist.json");
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    private void
    loadPlaylist(long maxAge) {
        // Asks the manager to read the saved JSON file if it is no older than maxAge milliseconds.
        // PLAYLIST_LOADED brings the list back, and PLAYLIST_NOT_LOADED makes the receiver expand
        // instead. For example, DAY_IN_MILLIS accepts a copy saved up to a day earlier, while
        // onCreate passes 0 when the info dialog was involved before recreation.
        Intent intent = new Intent("com.calvotia.rezpectordev.Audio142392.PlaylistManager.action.LOAD", null,
                                   this, Audio142392_PlaylistManager.class);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", "Audio142392_playlist.json");
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void
    savePlaylist() {
        // The manager saves whatever it holds as its current playlist, so this activity's list is
        // handed to it before the SAVE intent is sent.
        Intent intent = new Intent("com.calvotia.rezpectordev.Audio142392.PlaylistManager.action.SAVE", null,
                                   this, Audio142392_PlaylistManager.class);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", "Audio142392_playlist.json");
        Audio142392_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public void
    onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void
    onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position and its group id is the action, which
        // onContextItemSelected reads back. Track info needs an item, and the ringtone entry also
        // needs telephony; the other entries follow their enabled flags.
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TYPE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // The download and cache entries, as the track's cache status and the player
                // allow them.
                CacheItem cacheItem = (this.cacheService != null)?
                                      this.cacheService.getCacheItem(item.uri): CacheItem.empty();
                // current is true only when the service plays this list at this position, and
                // isPlaying is called only in that case, when audioService is known to be
                // non-null. Without a bound cache service, an empty CacheItem is passed.
                boolean current = this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position);
                AudioListAdapter.addCacheEntries(menu, position, item, cacheItem, current, current && this.audioService.isPlaying());
            }
        }
    }

    private void
    showRefreshProgress() {
        // Shows an indeterminate spinner in place of the refresh icon. If the menu does not exist
        // yet, the request is recorded in progressPending for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem,
                                         R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    private void
    hideRefreshProgress() {
        // Restores the icon by removing the action view, and drops any deferred request.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View)null);
        }
        this.progressPending = false;
    }

    private void
    showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which; dismissing the dialog
        // goes to cancelListener instead.
        AlertDialog dialog
            = new AlertDialog.Builder(this)
                             .setMessage(message)
                             .setPositiveButton(android.R.string.ok, listener)
                             .setNegativeButton(android.R.string.cancel, listener)
                             .setOnCancelListener(cancelListener)
                             .create();
        dialog.show();
    }

    private void
    setTrackTitle(String statusText) {
        // statusText is stored even when the controls are not inflated. onSaveInstanceState keeps
        // the line, and the Stopped handling compares against it.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void
    setCurrentTimeText(String text) {
        // The time labels are looked up on first use and kept; unlike trackTitleView, onStop does
        // not reset them.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void
    setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Receives playback broadcasts and updates the controls. Every action is ignored unless the
     * service is playing this activity's list, so a service playing another list leaves this
     * screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.calvotia.rezpectordev.broadcast.STATE_CHANGED".equals(action)) {

                    String newState
                        = intent.getStringExtra("com.calvotia.rezpectordev.extra.STATE");
                    intent.getIntExtra("com.calvotia.rezpectordev.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold a PlaybackState constant name, because valueOf is
                    // applied to it directly. Paused starts the blinking time label, while
                    // Preparing, Playing and Stopped stop it and leave the label visible. After
                    // any state change the rows are redrawn so their per-track state follows.
                    switch (AudioService.PlaybackState.valueOf(newState)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is blanked unless it already shows the no_track
                            // text.
                            if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvotia.rezpectordev.broadcast.POSITION_CHANGED".equals(action)) {

                    if (Audio142392.this.seekBar != null) {
                        // Positions use the same unit as the seek bar maximum, which updateSeekBar
                        // sets from getDuration, and TimeFormat formats them for the label.
                        int seekPosition
                            = intent.getIntExtra("com.calvotia.rezpectordev.extra.SEEK_POSITION", 0);
                        Audio142392.this.seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.calvotia.rezpectordev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String text
                        = intent.getStringExtra("com.calvotia.rezpectordev.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text is blanked while the service is
                    // stopped and the title already holds something other than no_track, which
                    // matches the Stopped branch above.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if ((audioService != null)
                             && (audioService.getState() == AudioService.PlaybackState.Stopped)
                             && (statusText != null)
                             && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.calvotia.rezpectordev.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.calvotia.rezpectordev.broadcast.ERROR".equals(action)) {
                    String message
                        = intent.getStringExtra("com.calvotia.rezpectordev.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.calvotia.rezpectordev.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.calvotia.rezpectordev.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives results from Audio142392_PlaylistManager. A loaded or expanded list replaces this
     * activity's list, takes the stored shuffle and repeat modes, is synced to the service and
     * redrawn. A failed load falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.calvotia.rezpectordev.Audio142392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistChanged is worked out before this.playlist is replaced. It is false when
                // there is no service, or when the service holds a different non-null list. It is
                // true when the service has no list, or when its list matches the one held here
                // until now. For example, a service playing another screen's list gives false, and
                // that list is left in place.
                boolean playlistChanged = true;
                if ((audioService == null)
                    || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().matches(Audio142392.this.playlist)))) {
                    playlistChanged = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio142392_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Audio142392.this.playlist = loadedPlaylist;
                    Audio142392.this.playlist.repeatMode = repeatMode;
                    Audio142392.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio142392.this.playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The list is handed back to the manager right after loading, so the manager's
                    // saved copy reflects the list now in use.
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(Audio142392.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this list, the time label starts blinking, as it
                    // does for a Paused broadcast.
                    if ((audioService != null) && isPlayingThisPlaylist()
                        && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.calvotia.rezpectordev.Audio142392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.calvotia.rezpectordev.Audio142392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, with two differences. Nothing is saved here,
                // because expandPlaylist asked the manager to save after expanding. The refresh
                // spinner is also hidden even when no list came back.
                boolean playlistChanged = true;
                if ((audioService == null)
                    || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().matches(Audio142392.this.playlist)))) {
                    playlistChanged = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio142392_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio142392.this.playlist = loadedPlaylist;
                    Audio142392.this.playlist.repeatMode = repeatMode;
                    Audio142392.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio142392.this.playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (playlistChanged) {
                        audioService.setPlaylist(Audio142392.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.calvotia.rezpectordev.Audio142392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.calvotia.rezpectordev.Audio142392.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs action here: it ends the refresh spinner. When
                // present, the STATUS extra must name a PlaylistStatus constant.
                String statusName
                        = intent.getStringExtra(
                                "com.calvotia.rezpectordev.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
                // indexOfUri looks up the downloaded uri in this list; a negative result means the
                // track is not in it, and nothing plays.
                int position = playlist.indexOfUri(intent.getStringExtra("com.calvotia.rezpectordev.extra.FROM_URI"));
                if (position >= 0) {
                    playTrackAt(position);
                }
            }
        }
    }

    /*
     * Hands a newly loaded playlist to the audio service, keeping the service's current
     * track selected when the service was already playing an equivalent playlist.
     */
    private void
    syncServicePlaylist(Playlist loadedPlaylist) {
        // In both callers this.playlist already refers to loadedPlaylist. When the service holds a
        // different list object that does not match the loaded one, the method returns and the
        // service keeps its own list.
        if ((this.audioService != null) && (loadedPlaylist != null)) {
            Playlist audioServicePlaylist = this.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.sync();
                if (!audioServicePlaylist.sameAs(this.playlist)) {
                    if (!audioServicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when the item at that index is
                    // the item the service is actually playing. Otherwise that item is searched
                    // for in the loaded list, first as an item and then by uri. For example, index
                    // 3 in the service's list, with the playing track now at 5 in the loaded list,
                    // gives 5. A track found by neither search gives -1, which is not applied.
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1)
                        || (!AudioItem.areSame(audioServicePlaylist.getItem(currentIndex),
                                                    this.audioService.getCurrentItem()))) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = loadedPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes over the service's playback state before it is handed to
                // the service.
                loadedPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Refreshes the seek bar and time label, then reposts itself on the seek bar every 1000 ms
     * while the service is playing. The loop ends when playback stops, when the service reference
     * is gone, or once onStop has cleared seekBar. A position of -1 is passed to the bar as is,
     * and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio142392.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void
    updateSeekBar() {
        // The seek bar is looked up on every call and enabled only when the service plays this
        // list. In that case its maximum is the track duration, and progressUpdater is posted if
        // playback is running. The change listener is replaced on each call and reacts only to
        // user drags. It seeks the service when this list is playing, and it updates the label
        // whenever a service reference exists.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService != null) && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is filled from the service only when trackTitleView is null, which
                    // happens after playTrackAt or onStop cleared it, or before its first use.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total.
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // The seekbar may have been updated automatically instead of by the user
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }
                        }
                    });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected Dialog
    onCreateDialog(int dlgid) {
        // This runs once per id until removeDialog is called; after that onPrepareDialog refreshes
        // the contents on every show. The track info view is kept in trackInfoView so that
        // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. OK or
        // cancel marks it as no longer showing. Cancelling the progress dialog while a task is
        // running stops that task and removes the dialog, so it is built fresh next time.
        Dialog dialog;
        switch (dlgid) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this)
                                                   .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView(this.trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            showingTrackInfo = false;
                                        }
                                    })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            showingTrackInfo = false;
                                        }
                                    })
                                .create();
                break;
            case DIALOG_GETTING_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (Audio142392.this.infoTask != null) {
                            Audio142392.this.infoTask.cancel(true);
                            Audio142392.this.infoTask = null;
                            Audio142392.this.pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dlgid);
                break;
            }
            return dialog;
    }

    @Override
    protected void
    onDestroy() {
        super.onDestroy();

        // The info task is cancelled and the service reference dropped; the unbinding itself
        // already happened in onStop.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;
    }

    @Override
    protected void
    onPause() {
        super.onPause();

        // The scroll position and current track are saved on every pause, and retainingInstance is
        // reset.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    private void
    savePlaybackState() {
        // The first fully visible row is stored as listIndex, with NO_POSITION stored as 0, for
        // refreshList to scroll back to. The playlist's player state and current index are saved
        // beside it. getPreferences uses this activity's own file, which is separate from the
        // named file holding the shuffle and repeat modes.
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private ServiceConnection playbackConnection
        = new ServiceConnection() {
            public void
            onServiceConnected(ComponentName className, IBinder service) {
                // The binder's serviceRef gives the service instance. If the service already holds
                // a non-empty list that matches this one, the activity adopts that object, so the
                // activity, the service and the adapter share one list. If the service holds
                // nothing, it is given this activity's list. A non-empty list that does not match
                // stays with the service, and the activity keeps its own.
                audioService = (AudioService)((LocalBinder)service).serviceRef.get();
                serviceBound = true;
                updateSeekBar();
                if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                if ((Audio142392.this.playlist != null) && (audioService != null)) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if ((audioServicePlaylist != null)
                        && (audioServicePlaylist.size() != 0)) {
                        if (Audio142392.this.playlist.matches(audioServicePlaylist)) {
                            Audio142392.this.playlist = audioServicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            // We need to "reload" the playlist after the service has started
                            AudioListAdapter adapter
                                = (AudioListAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(Audio142392.this.playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A pending refresh plays track 0 now that the service is available.
                    if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
                // The indicators are redrawn from the stored modes once the service is connected.
                updateShuffleIndicator(loadShuffleMode());
                updateRepeatIndicator(loadRepeatMode());
            }

            public void
            onServiceDisconnected(ComponentName className) {
                // Only the bound flag is cleared; audioService still refers to the old instance
                // until the next connection or onDestroy.
                serviceBound = false;
            }
	    };

    private ServiceConnection cacheConnection
        = new ServiceConnection() {
            public void
            onServiceConnected(ComponentName className, IBinder service) {
                // switchCacheFile runs first, so the adapter and the sync task that follow use
                // this screen's cache file.
                cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
                cacheBound = true;
                cacheService.switchCacheFile("Audio142392_cache.dat");
                if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                    ((AudioListAdapter)recyclerView.getAdapter()).setCacheService(cacheService);
                }
                // A new CacheSyncTask reconciles each track's cache record with the service state;
                // onStop cancels it.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio142392.this;
                cacheTask.execute();
            }

            public void
            onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                pendingInfoLoader = null;
            }
	    };

    private boolean
    cachedFileExists(String uri) {
        // False without a bound cache service or with a null or empty uri; otherwise true when a
        // file exists at the path the cache service gives for the uri.
        return (this.cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Runs off the main thread and reads the activity's playlist and services directly through the
     * activity field, which must be set before execute. It checks for cancellation before each
     * track and reports whether any cache record changed.
     */
    final
    class CacheSyncTask extends AsyncTask {

        Audio142392 activity;

        @Override
        protected Object
        doInBackground(Object[] args) {
            boolean changedCacheItem = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean playlistIsSame = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playlistIsSame)?
                                            activity.audioService.getCurrentItem(): AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!this.isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record marked downloaded is cleared when caching is disabled
                                // or its file is gone. For example, with caching disabled a
                                // downloaded entry is reset even if its file still exists.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changedCacheItem = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With automatic downloads on, queued tracks that can be fetched
                                // are downloaded. Tracks marked PLAYING or STREAMING that are no
                                // longer the service's current item in this list become STOPPED.
                                if (autoDownload && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (((status == CacheItem.CacheStatus.PLAYING)
                                            || (status == CacheItem.CacheStatus.STREAMING))
                                           && (!playlistIsSame || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changedCacheItem = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. Any other state leaves the
                            // record unchanged.
                            if (playlistIsSame && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        changedCacheItem = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        changedCacheItem = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changedCacheItem = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!this.isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)
                                && activity.cacheService.getCacheItem(uri).downloaded
                                && !(cacheEnabled && activity.cachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changedCacheItem = true;
                            }
                        }
                    }
                }
            }
            return changedCacheItem;
        }

        @Override
        protected void
        onCancelled() {
        }

        @Override
        protected void
        onPostExecute(Object result) {
            // Runs on the main thread. A true result redraws the rows, and a cancelled task
            // changes nothing.
            Boolean rebuild = (Boolean)result;
            if (!this.isCancelled()) {
                if (rebuild) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible. It is started when
     * paused and stopped for the preparing, playing and stopped states.
     */
    private BlinkTimer blinkTimer
        = new BlinkTimer(new Runnable() {
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            });

    private void
    updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and tints it with the active color. Any other mode
        // resets the shuffle icon and tints it with the inactive color.
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
            case SHUFFLE:
                indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void
    updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps in the repeat-one icon and ALL_TRACKS the plain repeat icon, both ending
        // with the active tint. OFF uses the plain icon with the inactive tint.
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
            case ONE_TRACK:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private Playlist.ShuffleMode
    loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.calvotia.rezpectordev.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode
    loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.calvotia.rezpectordev.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Sets activeColor to the given color, or to the toolbar theme's text color when the given
     * color is white. inactiveColor starts equal to it, and is replaced by the theme's secondary
     * text color, worked out from activeColor, when a toolbar theme is defined. Play, pause, prev,
     * next and the text labels take the active color. Shuffle and repeat start with the inactive
     * color until their update methods recolor them.
     */
    private void
    applyColorTheme(int color) {
        // -1 means no color was supplied, so take it from the toolbar theme
        if (color == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(
                                        ThemeUtils.obtainStyle(this, toolbarTheme));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(
                                 ThemeUtils.obtainStyle(this, toolbarTheme), this.activeColor);
        }

        /*
         * These controls might not exist, depending upon whether the music controls have
         * been inflated.
         */
        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    @Override
    protected void
    onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog. For track info it fills each section from the stored texts and
        // hides any section whose text is null or empty. For the progress dialog it starts the
        // lookup for pendingItem.
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && (this.trackInfoView != null)) {
                TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title text instead of hiding the row.
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        titleTextView.setText(this.trackInfoTitle);
                    } else {
                        titleTextView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The stored scroll offset is applied after layout by posting to the
                        // scroll view; it is restored only when a description is shown.
                        final ScrollView scrollView
                                = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                    public void
                                    run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams fetch stream metadata, unless their uri equals lastBadUri; in that
                // case the dialog shows the item's own data alone.
                if (item.type.isLiveStream()) {
                    if (this.isNewUri(item.uri)) {
                        this.pendingItem = item;
                        // The listener and the task receive the item, and infoTask keeps the task
                        // so that cancelling the dialog or onDestroy can stop it.
                        MetadataTask metadataTask = new MetadataTask(new TrackLoadListener(this, item));
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoReceiver(this, item);
                    // Asset tracks are opened from the app's assets, under the playlist folder
                    // when one is set. For example, folder audio and uri a.mp3 give audio/a.mp3.
                    // If the asset cannot be opened, the lookup is abandoned and ShowTrackInfoTask
                    // is posted with the item.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist.folder;
                            String path = ((folder != null) && (!"".equals(folder)))? folder + "/" + uri: uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        // Other tracks are passed to FileInfoTask with the uri as given.
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        this.infoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With nothing to look up, the progress dialog is removed on the next handler
                // pass and the failure toast shows.
                if (this.handler != null) {
                    this.handler.post(new TrackInfoFailureTask(this));
                }
            }
        }
    }

    void
    showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The task and the pending item are cleared at once. The dialog work is posted to the
        // handler, so it runs on the main thread after the current message.
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void
                run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    // Stream data is used only when info is non-null and is not the
                    // StreamInfo.empty() object itself. For example, item title Radio and song
                    // title Song give Radio, a blank line, then Song. The shoutcast text lists
                    // online or offline status, current listeners, peak, maximum and bitrate on
                    // separate lines.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + lineSeparator + lineSeparator
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = ((info.serverStatus != 0)?
                                                  getString(R.string.metadata_status_online)
                                                  : getString(R.string.metadata_status_offline))
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections,
                    // and the scroll resets to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri other than lastBadUri; a null uri never counts as new.
     */
    private boolean
    isNewUri(String uri) {
        return (uri != null) && (!uri.equals(lastBadUri));
    }

    private void
    updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause only while playing and while the service
        // plays this list, and play otherwise.
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void
    showToast(String message) {
        // One Toast is created on first use and reused, with its text replaced on each call. An
        // empty or null message shows nothing.
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

}
