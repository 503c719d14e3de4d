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
 * Row taps reach onTrackClick, long presses reach onCreateTrackContextMenu, and the player buttons
 * reach onClick, because this activity is passed as the listener for each of them.
 */
public class Audio142470 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Key handed to navigationHelper.isReachable in isParentReachable to decide whether the parent
     * screen can be reached.
     */
    private static final String SUPPORT_KEY = "material";

    /**
     * Group ids of the track context menu. onCreateTrackContextMenu adds each entry with one of
     * these as its group and the track position as its item id, and onContextItemSelected switches
     * on the group. The cache entries use the numbers 11 to 19, so a new group must stay clear of
     * that range.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Preparing
     * DIALOG_GETTING_TRACK_INFO, the progress dialog, starts the fetch, and DIALOG_TRACK_INFO
     * shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Codes 1 to 3 serve both as the permission request code and as the value kept in
     * pendingRequestCode, so onRequestPermissionsResult can map a result back to a sound type.
     * REQUEST_WRITE_SETTINGS is the request code for the system write-settings screen and must
     * stay distinct from those three.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Id set on every playlist built here: the one built from resources and the empty one handed
     * to the manager for expansion.
     */
    private static final String PLAYLIST_NAME = "Audio142470/playlist_604878_417767_142470";
    /**
     * File name passed to the manager for the load, save and expand actions alike, so all three
     * act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio142470_playlist.json";

    private static boolean controlsEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Background color last received from the toolbar swatch; it is written only when the swatch
     * supplies a color.
     */
    private int toolbarColor;
    /**
     * Stays -1 until onCreate resolves the app-name string resource. Both share actions fall back
     * to a listening_to text built from that string.
     */
    int appNameResId = -1;

    /**
     * True when the track resources need expanding through the playlist manager. It decides
     * whether onCreate loads through the manager, whether onStop saves the playlist and whether
     * onRestart reloads it. It survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts playback at track 0 and then
     * clears the flag.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item. Without that item, refreshItem stays null
     * and a spinner request can only be parked.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner is asked for before the options menu exists; onCreateOptionsMenu shows
     * the spinner once refreshItem is found. It is saved across recreation.
     */
    private boolean progressPending;
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true when the framework asks for a non-configuration instance, and set back to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * The playlist shown in the list. The manager's loaded playlist can replace it, and so can the
     * service's own object when that one matches, so the list and the service may share one
     * instance.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It lets the title survive recreation and lets the Stopped
     * handling tell whether the no_track text is showing.
     */
    private String statusText;
    /**
     * Tint for the player controls, and for shuffle or repeat while those modes are on.
     * applyThemeColors replaces both colors once the theme or toolbar swatch is known.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * True from a bindService call until onStop. It stops onStart from binding a second time while
     * the first connection is still pending, and it tells onStop there is a binding to undo.
     */
    private boolean serviceStarting = false;
    /**
     * Switches for the four track-menu actions. Each one is checked when the menu is built and
     * again when its entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * True while the track-info dialog is open. onPrepareDialog fills the dialog only while it is
     * set, and onSaveInstanceState reads the dialog's scroll only then.
     */
    boolean showingTrackInfo;
    /**
     * Decides in onCreateOptionsMenu whether the share item shows as an action or is removed.
     */
    private boolean showShareAction = true;
    private CacheHandle cacheHandle;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog writes
     * into it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text. It is saved and restored so a recreated dialog returns
     * to the same place, and reset to 0 for fresh info.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog. fillTrackInfo writes them, onPrepareDialog reads them,
     * and all six pass through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is saved in the
     * instance state, and a restored value makes onCreate treat the info as being restored.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoTask trackInfoTask;
    /**
     * Compared by isNewUri before a live-stream metadata fetch and carried through the saved
     * instance state. Being volatile, it shows the next read a write made from any thread.
     */
    volatile String lastBadUri;

    /**
     * A null uri is never new. This only compares; it does not update lastBadUri.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause shows only while the service is
     * playing this screen's playlist, and play shows otherwise. Each button view is looked up once
     * and then cached in its field.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isActive = playing && isPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (isActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (isActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * False when no service is bound yet or no playlist is loaded; otherwise Playlist.matches
     * decides whether the service plays this screen's playlist. The seek bar, the pause button,
     * prev and next, and every AudioServiceReceiver branch depend on this result.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. It is the maximum age sent with a
     * playlist load; onCreate sends 0 instead while track info is being shown or restored.
     */
    private static final long CACHE_MAX_AGE = 1000 * 60 * 60 * 24;

    /**
     * From API 23 the write-settings grant is read from Settings.System.canWrite. On older
     * versions the method reports true without asking.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * First step of setting a sound when the app cannot write settings. The request and the track
     * are parked in the pending fields, then a confirm dialog offers the system settings screen.
     * OK opens that screen under REQUEST_WRITE_SETTINGS, and onActivityResult continues from
     * there. Cancel, or dismissing the dialog, clears both pending values.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.calvotia.rezpectordev"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * When the write-settings screen returns, the grant is checked again instead of being taken
     * from resultCode. If settings are now writable and both pending values are set, the flow
     * moves on to the storage-permission step; otherwise the pending request is dropped. Every
     * result, handled here or not, also goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound; it is also entered directly when settings are already
     * writable. With storage permission granted, it calls setAsSound at once and clears the
     * pending values. Without it, the sound request code doubles as the permission request code,
     * sent either straight away or after a rationale dialog. The pending values stay set for
     * onRequestPermissionsResult to read.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode holds the code this method received,
                                        // stored on entry, so the result comes back under the same
                                        // sound request code.
                                        ActivityCompat.requestPermissions(Audio142470.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type. Any other code sets nothing, but
            // the pending values are still cleared.
            switch (requestCode) {
                case REQUEST_RINGTONE: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION_SOUND: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM_SOUND: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only one permission is ever requested, so only the first grant result is checked; an empty
     * array sets nothing. Example: code 2 with a granted result calls setAsSound with
     * pendingTrackIndex and TYPE_NOTIFICATION. The pending values are cleared after every result,
     * including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons, so callers must switch on the which argument. Dismissing
     * by back or by an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog confirmDialog
                = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        confirmDialog.show();
    }

    /**
     * Checks, in order: external storage is mounted, a playlist is loaded, the index is valid and
     * holds an item, the item is not a live stream, and the device has telephony when the type is
     * ringtone. The first failed check shows a long toast and stops. When all checks pass,
     * SetRingtoneService is started with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio142470.this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio142470.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calvotia.rezpectordev.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.calvotia.rezpectordev.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.calvotia.rezpectordev.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio142470.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio142470.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio142470.this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present. Otherwise a device whose phone type
     * is PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, reports false. That hides the ringtone menu
     * entry and refuses ringtone requests.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager
                = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null)
            hasTelephony = true;
        else
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Supplies the sound name for the storage and live-stream error messages. Any type other than
     * the three RingtoneManager types throws IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        String soundTypeName = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                soundTypeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                soundTypeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                soundTypeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return soundTypeName;
    }

    /**
     * Clearing the task and the item first means onSaveInstanceState stops recording a pending
     * fetch. The dialog work is posted to handler, and there the progress dialog is replaced by
     * the info dialog, scrolled to the top.
     */
    void showTrackInfo(final AudioItem streamItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog instead of only hiding it.
                    // A later showDialog therefore builds and prepares the dialog anew, which
                    // starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(Audio142470.this,
                            streamItem,
                            streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUri(streamItem.uri);
                }
            });
        }
    }

    /**
     * The steps of the track-info helpers (TrackInfoFetchCallback, TrackInfoEmptyRunnable): the
     * lookup is cleared in two halves, and the info dialog scrolls to the top for fresh info.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Turns an item and its stream info into the dialog texts. Null or empty info gives the item
     * title and no stream text. Otherwise a non-empty song title follows the item title after two
     * line separators: "Radio" and "Tune" give "Radio", a blank line, then "Tune". A five-line
     * status block is also built. Artist, album and year are always blanked and the description
     * comes from the item, so the dialog hides those three rows.
     */
    private static void fillTrackInfo(Audio142470 activity,
            AudioItem streamItem,
            StreamInfo streamInfo) {
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            activity.trackInfoTitle = streamItem.title;
            activity.trackInfoShoutcast = "";
        } else {
            String newLine = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0)
                activity.trackInfoTitle
                        = streamItem.title
                        + newLine
                        + newLine
                        + streamInfo.getSongTitle();
            else
                activity.trackInfoTitle = streamItem.title;
            // A serverStatus of 0 reads as offline and any other value as online. The next four
            // lines show the current and unique listeners, the peak listeners, the maximum
            // listeners and the bitrate, each formatted by its string resource.
            activity.trackInfoShoutcast
                    = (streamInfo.serverStatus != 0
                            ? activity.getString(R.string.metadata_status_online)
                            : activity.getString(R.string.metadata_status_offline))
                    + newLine
                    + activity.getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                            streamInfo.uniqueListeners)
                    + newLine
                    + activity.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                    + newLine
                    + activity.getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                    + newLine
                    + activity.getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = streamItem.description;
    }

    /**
     * False when no cache service is bound or the url is null or empty. Only otherwise is the path
     * the cache service gives for the url checked on disk.
     */
    private static boolean cachedFileExists(Audio142470 activity, String streamURL) {
        return activity.cacheService != null && streamURL != null && streamURL.length() > 0
                && new File(activity.cacheService.getFilePath(streamURL)).exists();
    }

    /**
     * Stores, in this activity's private preferences, the first fully visible row (0 when no row
     * is fully visible), plus the player state name and the current track. refreshList reads the
     * row back to restore the scroll. commit writes synchronously, so the values are stored before
     * the method returns. Without a layout manager nothing is saved.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstItem
                    = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstItem);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then stores it under
     * PREFS_NAME. loadRepeatMode reads only that stored value while the preferences exist, so the
     * repeat button's cycle depends on this write.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor preferences = settings.edit();
            if (preferences != null) {
                preferences.putString(PREF_REPEAT_MODE, repeatMode.name());
                preferences.commit();
            }
        }
        if (toastMessage != null
                && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A missing entry reads as OFF. The playlist and the service are consulted only when the
     * preferences object itself is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * OFF, and any unknown mode, shows the plain repeat icon in inactiveColor. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS shows the plain icon, both in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on this playlist, shuffling it when the mode is SHUFFLE, and then on the
     * service's shared playlist. The shared playlist is shuffled too only when there is no local
     * playlist or its order differs from the local one. The mode is then shown, stored under
     * PREFS_NAME for loadShuffleMode, and announced by toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist sharedPlaylist = null;
        if (audioService != null)
            sharedPlaylist = audioService.getPlaylist();
        if (sharedPlaylist != null) {
            sharedPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!sharedPlaylist.hasSameOrder(playlist)) {
                        sharedPlaylist.shuffle();
                    }
                } else {
                    sharedPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor preferences = settings.edit();
            if (preferences != null) {
                preferences.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                preferences.commit();
            }
        }
        if (toastMessage != null
                && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A missing entry reads as SEQUENTIAL. The playlist and the service are consulted only when
     * the preferences object is null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and tint it inactive. SHUFFLE changes
     * only the tint, to activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the one showing instead of
     * queueing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null
                && message.length() > 0) {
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
     * Asks the playlist manager service to load the stored playlist file, with maxAge in
     * milliseconds as its age limit. The answer arrives at PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.calvotia.rezpectordev.Audio142470.PlaylistManager.action.LOAD", null,
                this, Audio142470_PlaylistManager.class);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist is handed to the manager through its
     * static setter before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.calvotia.rezpectordev.Audio142470.PlaylistManager.action.SAVE", null,
                this, Audio142470_PlaylistManager.class);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio142470_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist carrying the stored shuffle and repeat modes and this class as
     * owner, and hands it to the manager. It then starts an EXPAND action with the four track
     * resource arrays and the file name. SAVE_AFTER_EXPANDING is set, and the PLAYLIST_EXPANDED
     * handling, unlike PLAYLIST_LOADED, does not call savePlaylist. The spinner shown here is
     * hidden by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calvotia.rezpectordev.Audio142470.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio142470_PlaylistManager.class);
        Playlist.PlaylistBuilder builder
                = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_NAME;
        builder.expandMode
                = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist emptyPlaylist = builder.build();
        Audio142470_PlaylistManager.setLoadedPlaylist(emptyPlaylist);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio142470_track_files);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio142470_track_titles);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio142470_track_descriptions);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio142470_track_types);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressSpinner();
    }

    /**
     * The first call creates the adapter with this activity as both listeners and with the cache
     * service, which may still be null; later calls only swap the playlist. The list then scrolls
     * to the stored first row, and a pending refresh may start playback at track 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            boolean doAutoPlay = false;
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio142470, cacheService));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstItem = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstItem);
            }
            if (refreshPending
                    && this.playlist != null
                    && this.audioService != null) {
                boolean isActive = this.playlist.matches(this.audioService.getPlaylist());
                // Auto-play happens only when the service is stopped, or paused on some other
                // playlist. Example: paused on this same playlist gives isActive true and no
                // auto-play, so the paused position is kept; a stopped service always plays track
                // 0.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isActive))
                    doAutoPlay = true;
                if (doAutoPlay) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * -1 means no swatch color. activeColor is then the text color of the toolbar theme, and
     * it keeps its previous value if that theme does not resolve. inactiveColor equals activeColor
     * unless the theme resolves.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int selectedThemeResId
                    = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (selectedThemeResId != 0) {
                Context toolbarStyle = ThemeUtils.obtainStyle(this, selectedThemeResId);
                activeColor = ThemeUtils.getTextColor(toolbarStyle);
            }
        } else {
            activeColor = textColor;
        }
        // inactiveColor starts equal to activeColor. Whenever the toolbar theme resolves, it is
        // replaced by the toolbar style's secondary text color, with activeColor passed along.
        inactiveColor = activeColor;
        int selectedThemeResId
                = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (selectedThemeResId != 0) {
            Context toolbarStyle = ThemeUtils.obtainStyle(this, selectedThemeResId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(toolbarStyle, activeColor);
        }
        // Play, pause, previous, next and the three text views take activeColor. Shuffle and
        // repeat take inactiveColor here, and updateShuffleIndicator or updateRepeatIndicator
        // switch them to activeColor while their mode is on.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Cached button lookups, filled lazily by updatePlayPauseButtons and by onCreate.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Swaps the refresh action's view for an indeterminate progress layout. Before the options
     * menu exists refreshItem is null, so the request is parked in progressPending for
     * onCreateOptionsMenu.
     */
    private void showProgressSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }
    /**
     * Restores the refresh item's normal view and drops any parked spinner request.
     */
    private void hideProgressSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Shared preferences file for the repeat and shuffle modes. The list row, player state and
     * current track go instead to the activity's own preferences through getPreferences.
     */
    private static final String PREFS_NAME = "com.calvotia.rezpectordev.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Single toast reused by showToast.
     */
    private Toast toast = null;

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. When the service
     * holds a playlist that is not this screen's current one but does match the new one, the index
     * of the service's current track is found. It is the shared index if that index's item is the
     * service's current item; otherwise it is the new playlist's index of that item, then of its
     * uri. A valid result becomes the new current index. A shared playlist that does not match
     * returns without giving the service anything.
     */
    private static void mergePlaylist(Audio142470 activity, Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            Playlist sharedPlaylist
                    = activity.audioService.getPlaylist();
            if (sharedPlaylist != null) {
                Playlist.sync();
                if (!sharedPlaylist.sameAs(activity.playlist)) {
                    if (!sharedPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int sharedTrackIndex = sharedPlaylist.getCurrentIndex();
                    // Example: index 3 of the shared playlist no longer holds the service's
                    // current item, which sits at 5 in the new list; indexOf returns 5 and that
                    // becomes the new current index. No current item gives -1, which the validity
                    // check then skips.
                    if (sharedTrackIndex == -1
                            || !AudioItem.areSame(sharedPlaylist.getItem(sharedTrackIndex),
                                    activity.audioService.getCurrentItem())) {
                        AudioItem streamItem
                                = activity.audioService.getCurrentItem();
                        if (streamItem != null) {
                            sharedTrackIndex = newPlaylist.indexOf(streamItem);
                            if (sharedTrackIndex == -1) {
                                sharedTrackIndex = newPlaylist.indexOfUri(streamItem.uri);
                            }
                        } else {
                            sharedTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(sharedTrackIndex)) {
                        newPlaylist.setCurrentIndex(sharedTrackIndex);
                    }
                }
                // The new playlist takes the service's playback state whenever a shared playlist
                // existed, whether it matched or was the same object.
                newPlaylist.playerState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(newPlaylist);
            // A newly handed playlist starts from position 0.
            activity.audioService.startPosition = 0;
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int groupPosition) {
        if (groupPosition >= 0) {
            playTrackAt(groupPosition);
        }
    }

    /**
     * Records the text in statusText even when no title view can be found.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Moves the playlist to the position, then reads that row's item through the adapter. Playback
     * needs both the item and a service. The service gets this playlist, position 0 and auto-play
     * off, and a play intent carries the track index. trackTitleView is cleared so that
     * updateSeekBar reads the now-playing text again. Before the service is bound, the same intent
     * also binds it; once bound, the seek bar is refreshed at once.
     */
    private void playTrackAt(int groupPosition) {
        if (playlist != null)
            playlist.setCurrentIndex(groupPosition);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(groupPosition);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent
                    = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.calvotia.rezpectordev.extra.TRACK_INDEX", groupPosition);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Each entry carries the track position as its item id and its action as its group. A track
     * with no item gets a generic title and no info or cache entries. The ringtone entry also
     * needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int groupPosition) {
        if (playlist != null && playlist.isValidIndex(groupPosition)) {
            AudioItem item = playlist.getItem(groupPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO,
                        groupPosition, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(CONTEXT_MENU_GROUP_RINGTONE,
                        groupPosition, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND,
                        groupPosition, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND,
                        groupPosition, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, groupPosition, 0,
                        R.string.audio_context_menu_share);
            }
            if (item != null) {
                // The download and cache entries (groups 11 to 19 of onContextItemSelected), as
                // the track's cache status and the player allow them.
                CacheItem cacheItem = cacheService != null
                        ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
                // The last two flags tell addCacheEntries whether the row is the service's current
                // track on this playlist, and whether that track is playing now.
                boolean current = isPlaylistActive() && playlist.isCurrentIndex(groupPosition);
                AudioListAdapter.addCacheEntries(menu, groupPosition, item, cacheItem, current, current && audioService.isPlaying());
            }
        }
    }

    /**
     * The item id carries the track position, and -1 marks an entry from some other menu, which
     * goes to super. For the sound groups, a device that cannot yet write settings goes through
     * requestWriteSettings first, and otherwise goes straight to requestStoragePermission. Every
     * known group reports handled, even when its action was switched off or found nothing to act
     * on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int groupPosition = item.getItemId();
        switch (groupPosition) {
            case -1: {
                handled = super.onContextItemSelected(item);
                break;
            }
            default: {
                switch (item.getGroupId()) {
                    case CONTEXT_MENU_GROUP_RINGTONE: {
                        if (ringtoneEnabled) {
                            if (canWriteSettings())
                                requestStoragePermission(REQUEST_RINGTONE, groupPosition);
                            else
                                requestWriteSettings(REQUEST_RINGTONE, groupPosition);
                        }
                        handled = true;
                        break;
                    }
                    case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                        if (notificationEnabled) {
                            if (canWriteSettings())
                                requestStoragePermission(REQUEST_NOTIFICATION_SOUND, groupPosition);
                            else
                                requestWriteSettings(REQUEST_NOTIFICATION_SOUND, groupPosition);
                        }
                        handled = true;
                        break;
                    }
                    case CONTEXT_MENU_GROUP_ALARM_SOUND: {
                        if (alarmEnabled) {
                            if (canWriteSettings())
                                requestStoragePermission(REQUEST_ALARM_SOUND, groupPosition);
                            else
                                requestWriteSettings(REQUEST_ALARM_SOUND, groupPosition);
                        }
                        handled = true;
                        break;
                    }
                    case CONTEXT_MENU_GROUP_SHARE: {
                        if (shareEnabled) {
                            Intent sendIntent = null;
                            if (playlist != null) {
                                AudioItem playlistItem = playlist.getItem(groupPosition);
                                if (playlistItem != null) {
                                    // describeItem returns an empty string for an item with
                                    // neither a title nor a uri; that case falls back to the
                                    // app-name text.
                                    String trackDescription = describeItem(playlistItem);
                                    if (trackDescription.length() == 0) {
                                        trackDescription
                                                = getString(R.string.listening_to,
                                                        LocaleUtils.getString(this,
                                                                appNameResId));
                                    }
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                                } else {
                                    Toast.makeText(Audio142470.this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Audio142470.this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (sendIntent != null)
                                startActivity(sendIntent);
                        }
                        handled = true;
                        break;
                    }
                    // Only records the item and opens the progress dialog. The fetch itself is
                    // started by onPrepareDialog.
                    case CONTEXT_MENU_GROUP_TRACK_INFO: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(groupPosition);
                            if (audioItem != null) {
                                audioItem.type.isLiveStream();
                                trackInfoItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                        handled = true;
                        break;
                    }
                    case 11: {
                        // download to the cache and play when done
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(groupPosition);
                            // Only downloadable items that are not live streams are queued. With
                            // the cache service bound the call is direct. Otherwise an intent
                            // starts AudioCacheService with AUTOPLAY true, the same extra that
                            // AudioCacheServiceReceiver checks on the download broadcasts.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.calvotia.rezpectordev.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.calvotia.rezpectordev.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.calvotia.rezpectordev.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                        handled = true;
                        break;
                    }
                    case 12: {
                        // download to the cache without playing
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(groupPosition);
                            // Works like the entry above, with auto-play off in both the direct
                            // call and the intent.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.calvotia.rezpectordev.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.calvotia.rezpectordev.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.calvotia.rezpectordev.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        handled = true;
                        break;
                    }
                    case 13: {
                        // Cancelling needs the bound cache service; unlike downloading, it has no
                        // intent fallback.
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(groupPosition);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        handled = true;
                        break;
                    }
                    // Entries 14 and 15 both start the track through playTrackAt, the same path as
                    // a row tap.
                    case 14: {
                        playTrackAt(groupPosition);
                        handled = true;
                        break;
                    }
                    case 15: {
                        playTrackAt(groupPosition);
                        handled = true;
                        break;
                    }
                    case 16: {
                        // pause the current track
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(groupPosition)) {
                            // Reached only for the service's current track on this playlist. The
                            // start position and auto-play are reset before the pause action is
                            // sent, and the stop entry below does the same.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        handled = true;
                        break;
                    }
                    case 17: {
                        // stop the current track
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(groupPosition)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        handled = true;
                        break;
                    }
                    case 18: {
                        // rewind the track to its start
                        if (audioService != null && playlist != null) {
                            // Only the service's current track on this playlist is sought back to
                            // 0. For any track, the cache's stored progress is reset when the
                            // cache service is bound. The list is redrawn only when one of these
                            // changed something.
                            boolean serviceUpdated = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(groupPosition)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(groupPosition), 0);
                                }
                                serviceUpdated = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(groupPosition), 0);
                                serviceUpdated = true;
                            }
                            if (serviceUpdated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        handled = true;
                        break;
                    }
                    case 19: {
                        // remove the track from the cache
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(groupPosition);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.calvotia.rezpectordev.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.calvotia.rezpectordev.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        handled = true;
                        break;
                    }
                    default: {
                        handled = super.onContextItemSelected(item);
                        break;
                    }
                }
                break;
            }
        }
        return handled;
    }

    /**
     * Example: title "Song", album "A", no artist, year "2001" gives "Song (A, 2001)". A remote
     * item adds a space and its uri. With no title the uri is used alone. The result is wrapped
     * in the listening_to string, and is empty for a null item or one with neither.
     */
    private String describeItem(AudioItem playlistItem) {
        String trackDescription;
        if (playlistItem != null) {
            trackDescription = playlistItem.title;
            if (trackDescription != null && trackDescription.length() > 0) {
                String albumDescription
                        = playlistItem.album;
                String artistDescription
                        = playlistItem.artist;
                String yearDescription
                        = playlistItem.year;
                boolean hasAlbum = albumDescription != null
                        && albumDescription.length() > 0;
                boolean hasArtist = artistDescription != null
                        && artistDescription.length() > 0;
                boolean hasYear = yearDescription != null
                        && yearDescription.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription
                            += " (";
                    // Parts are joined by ", " in the order album, artist, year. Example: no
                    // album, artist "B" and year "1999" give "Song (B, 1999)".
                    if (hasAlbum) {
                        trackDescription
                                += albumDescription;
                        if (hasArtist) {
                            trackDescription
                                    += ", " + artistDescription;
                        }
                        if (hasYear) {
                            trackDescription
                                    += ", " + yearDescription;
                        }
                    } else {
                        if (hasArtist) {
                            trackDescription
                                    += artistDescription;
                            if (hasYear) {
                                trackDescription
                                        += ", " + yearDescription;
                            }
                        } else {
                            if (hasYear) {
                                trackDescription
                                        += yearDescription;
                            }
                        }
                    }
                    trackDescription
                            += ")";
                }
                // hasUri decides whether the uri follows, after a space. The title branch always
                // has text at this point, so the space is always added there.
                if (playlistItem.hasUri()) {
                    if (trackDescription.length() > 0) {
                        trackDescription
                                += " ";
                    }
                    trackDescription
                            += playlistItem.uri;
                }
            } else {
                String streamUrl
                        = playlistItem.uri;
                if (streamUrl != null
                        && streamUrl.length() > 0) {
                    trackDescription = playlistItem.uri;
                } else {
                    trackDescription = "";
                }
            }
        } else {
            trackDescription = "";
        }
        // An empty result stays empty so that callers can substitute their own fallback; anything
        // else is wrapped in the listening_to string.
        return (trackDescription.length() == 0) ? "" : getString(R.string.listening_to, trackDescription);
    }

    /**
     * Cached views. onStop clears seekBar and trackTitleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * Looks the seek bar up again on every call, and enables it only while the service plays this
     * playlist. With a track loaded, the bar's maximum is the duration, and a position of -1 shows
     * as 0 and "0:00". While the track plays, progressUpdater is scheduled for one second later.
     * The change listener seeks only on user moves and only on an active playlist, but the time
     * label follows the thumb either way.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null
                    && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is read from the service only when no title view is cached;
                    // playTrackAt clears that cache to force the read.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * Lazy lookups of the two time labels; a missing view makes the call do nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the player controls and the list, restores the saved state, then chooses where the
     * playlist comes from. If the manager is idle, an expandable playlist is loaded through it,
     * and any other playlist is built here from the four resource arrays and shown at once. If the
     * manager is busy, its current playlist is shown, and the spinner appears while it expands.
     * Volume keys, the ad, the display rotation and the theme colors are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio142470_activity_title);
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps whatever id its own layout gives it.
            controlsStub.setInflatedId(View.NO_ID);
            // A null inflate result hides the stub, so no empty space is kept for the controls.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not change the list view's own size, so the view need not be remeasured
        // when the adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only while the field still holds -1; a value already set is kept.
        if (appNameResId == -1)
            appNameResId = LocaleUtils.getAppNameResId(this);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // These keys must match the ones written by onSaveInstanceState.
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending fetch and an open dialog both count as restoring track info, which
            // changes the load age chosen below.
            restoringTrackInfo = trackInfoItem != null || wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        refreshPending = false;
        // isLoadingOrExpanding reports whether the manager is already working; in that case
        // onCreate starts no second load.
        if (!Audio142470_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio142470_track_types,
                    R.array.Audio142470_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start sends CACHE_MAX_AGE, one day; restoring or showing track
                // info sends 0.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? CACHE_MAX_AGE : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_NAME;
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Audio142470_track_files,
                        R.array.Audio142470_track_titles,
                        R.array.Audio142470_track_descriptions,
                        R.array.Audio142470_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.shuffleMode = loadShuffleMode();
                loadedBuilder.repeatMode = loadRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshList();
            }
        } else {
            // The manager's playlist shows until its broadcast brings the one it is working on.
            playlist = Audio142470_PlaylistManager.getLoadedPlaylist();
            if (playlist != null)
                refreshList();
            // On a fresh start the two flags are derived from the resources; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio142470_track_types,
                        R.array.Audio142470_track_files);
            }
            if (Audio142470_PlaylistManager.isExpanding(this))
                showProgressSpinner();
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Read from the default display and kept in displayRotation; -1 remains if no display is
        // returned.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * The share item stays as an always-shown action with its icon, or is removed. The refresh
     * item stays only when needRefreshAction is set. Finding it here is also the point at which a
     * parked spinner request can be shown. The menu then goes to the base class's variant that
     * takes the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showProgressSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The share text is built in order of preference. First comes the service's
            // now-playing text, unless it is the no_track text, followed by the current item's
            // uri. Without a loaded track, describeItem is used on the playlist's current item. If
            // the text is still empty, the app-name text is used. Example: now playing "Song" at
            // uri "u" gives listening_to with "Song", then a space and "u".
            case R.id.share: {
                String description = "";
                if (audioService != null
                        && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        description
                                = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.hasUri()) {
                        if (description.length() > 0)
                            description += " ";
                        description += streamItem.uri;
                    }
                } else {
                    if (playlist != null
                            && playlist.getCurrentIndex() != -1) {
                        description = describeItem(playlist.getCurrentItem());
                    }
                }
                if (description.length() == 0) {
                    description
                            = getString(R.string.listening_to,
                                    LocaleUtils.getString(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // The row position is saved before expanding, so the rebuilt list can scroll back to
            // it.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so the item also goes to super.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat cases act only with a playlist loaded; without one they also go to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The submenu checks are set from the stored modes each time the menu opens, so button presses
     * and menu choices stay in step.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem modeItem = shuffleModeMenu.findItem(
                        loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                int modeItemID = R.id.repeat_mode_off;
                switch (loadRepeatMode()) {
                    case OFF: {
                        modeItemID = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        modeItemID = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeItemID = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem modeItem = repeatModeMenu.findItem(modeItemID);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and plays the playlist's current index, or 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.calvotia.rezpectordev.extra.TRACK_INDEX",
                            (playlist != null
                            ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.calvotia.rezpectordev.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                // Pause and stop only send their action to the service; the resulting state
                // broadcast updates the buttons.
                if (audioService != null) {
                    Intent intent
                            = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent
                            = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, the service moves to the previous track.
                // Otherwise only the local playlist moves and the list is redrawn, with no
                // playback started.
                boolean autoAdvance = false;
                if (isPlaylistActive()) {
                    Intent intent
                            = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    autoAdvance = true;
                } else {
                    Toast.makeText(Audio142470.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (autoAdvance) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if (id == R.id.next) {
                // Works like previous, using the MANUAL advance reason.
                boolean autoAdvance = false;
                if (isPlaylistActive()) {
                    Intent intent
                            = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    autoAdvance = true;
                } else {
                    Toast.makeText(Audio142470.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (autoAdvance) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // naming the new one.
                Playlist.ShuffleMode shuffleMode
                        = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the stored mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast at each step.
                Playlist.RepeatMode repeatMode
                        = loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Cancels a running info task and drops the references to the pending item and to the service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Stores the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Applies only to expandable playlists. After the screen returns, an EXPANDED status triggers
     * a new expansion and a SAVED status triggers a load limited to one day's age; any other
     * status starts nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus
                    = Audio142470_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(CACHE_MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * DIALOG_TRACK_INFO inflates a fresh content view into trackInfoView, and both OK and cancel
     * clear showingTrackInfo. DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog. Its
     * cancel stops a running task, clears the pending item and removes the dialog, so the next
     * request builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView
                        = LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog
                        = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Fills the info dialog or starts the fetch, depending on which dialog is being prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each optional row (artist, album, year, stream status and description) shows its
                // heading, divider line and text together when its text is non-empty, and hides
                // all three otherwise. An empty title shows track_has_no_title instead.
                if (showingTrackInfo
                        && trackInfoView != null) {
                    TextView titleText
                            = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading
                            = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine
                            = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText
                            = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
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
                    View albumHeading
                            = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine
                            = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText
                            = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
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
                    View yearHeading
                            = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine
                            = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText
                            = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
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
                    View shoutcastHeading
                            = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine
                            = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText
                            = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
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
                    View descriptionHeading
                            = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine
                            = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText
                            = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView
                                    = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll is applied in a posted runnable, so it runs
                                // after this prepare call returns. It is restored only when a
                                // description is shown.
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
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem streamItemToSend
                        = trackInfoItem;
                if (streamItemToSend != null) {
                    // Live streams go to MetadataTask, asset items to AssetInfoTask, and any other
                    // item to FileInfoTask. Each task is kept in trackInfoTask, so a cancel can
                    // reach it.
                    if (streamItemToSend.type.isLiveStream()) {
                        // A live stream's metadata is fetched only when its uri differs from
                        // lastBadUri. A null uri or the same uri shows the dialog with empty stream
                        // info.
                        if (isNewUri(streamItemToSend.uri)) {
                            trackInfoItem = streamItemToSend;
                            MetadataTask metadataTask
                                    = new MetadataTask(new TrackDownloadListener(this, streamItemToSend));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{
                                    streamItemToSend.uri
                            });
                        } else {
                            showTrackInfo(streamItemToSend, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = streamItemToSend;
                        TrackInfoCallback taskListener
                                = new TrackInfoFetchCallback(this, streamItemToSend);
                        if (streamItemToSend.isAsset()) {
                            AssetInfoTask assetTask
                                    = new AssetInfoTask(taskListener);
                            trackInfoTask = assetTask;
                            try {
                                String filePath = streamItemToSend.uri;
                                String audioFolder
                                        = playlist.folder;
                                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder uses the uri alone.
                                String assetPath = audioFolder != null
                                        && !"".equals(audioFolder)
                                        ? audioFolder + "/" + filePath
                                        : filePath;
                                assetTask.execute(new AssetFileDescriptor[]{
                                        getAssets().openFd(assetPath)
                                });
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch is dropped and
                                // TrackInfoEmptyRunnable is posted with the item instead of a
                                // result.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoEmptyRunnable(this, streamItemToSend));
                                }
                            }
                        } else {
                            FileInfoTask fileTask
                                    = new FileInfoTask(taskListener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{
                                    streamItemToSend.uri
                            });
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed and the failure toast
                    // shows. The removal is posted so it does not run during the prepare call.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * These keys must match the ones read in onCreate. A pending item is saved only when one is
     * set. The dialog's live scroll offset is captured only while the dialog is open; otherwise no
     * offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo
                && trackInfoView != null) {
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
     * Marks that the instance is being retained; super's value is returned unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, SUPPORT_KEY);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the possible parent screens, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A backgroundColor of -1 means the swatch has no color, and the controls box keeps its
     * background. The text color is applied either way, and -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
            int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsBoxLayout
                    = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsBoxLayout != null)
                controlsBoxLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    /**
     * Binds AudioService with its START action and player type 0 unless a binding is already made
     * or pending. It then binds the cache service and registers the four receivers; the null
     * checks keep each receiver from being registered twice. The seek bar is refreshed last, which
     * disables the bar while no service is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.calvotia.rezpectordev.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.calvotia.rezpectordev.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The download cache is bound beside it; cacheConnection syncs the list with it.
        if (!cacheBound) {
            // bindService reports whether the binding was made, so cacheBound is already true
            // while the connection is still pending.
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Covers the service's state, now-playing text, position, track and error broadcasts;
            // TRACK_CHANGED is received but changes nothing.
            IntentFilter filter = new IntentFilter("com.calvotia.rezpectordev.broadcast.STATE_CHANGED");
            filter.addAction("com.calvotia.rezpectordev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvotia.rezpectordev.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvotia.rezpectordev.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvotia.rezpectordev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvotia.rezpectordev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvotia.rezpectordev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvotia.rezpectordev.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.calvotia.rezpectordev.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.calvotia.rezpectordev.Audio142470.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvotia.rezpectordev.Audio142470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvotia.rezpectordev.Audio142470.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvotia.rezpectordev.Audio142470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvotia.rezpectordev.Audio142470.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back unless the manager is already saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Audio142470_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        // The task's loop checks isCancelled, and its onPostExecute ignores a cancelled result.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // A binding is undone whether it has connected or is still connecting.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped and the spinner hidden, so the next start looks everything
        // up again.
        trackTitleView = null;
        seekBar = null;
        hideProgressSpinner();
    }

    /**
     * Set from the binder in serviceConnection and cleared only in onDestroy, not on unbind.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerMode playerType
            = PlayerMode.STREAM;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started each time the cache service connects, and cancelled in onStop.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Registered in onStart for the ringtone-set and error actions of SetRingtoneService.
     */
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
     * Applies the manager's answers. LOADED and EXPANDED both take the manager's playlist, give it
     * the stored modes and merge it into the service. They also refresh the list and indicators,
     * and hand the playlist to the service if the service had none or was playing the old one.
     * NOT_LOADED falls back to expansion, and an ERROR carrying ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvotia.rezpectordev.Audio142470.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean isActivePlaylist;
                // Computed against the old playlist before it is replaced, so it records whether
                // the service had no playlist or was playing this screen's.
                isActivePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio142470_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio142470.mergePlaylist(Audio142470.this, playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The merged playlist is written back to the manager's file; the EXPANDED
                    // branch does not do this.
                    savePlaylist();
                    if (isActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null
                            && isPlaylistActive()) {
                        // A paused active playlist starts the time label blinking, as the Paused
                        // state broadcast does.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.calvotia.rezpectordev.Audio142470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.calvotia.rezpectordev.Audio142470.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isActivePlaylist;
                isActivePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio142470_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(Audio142470.this, playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideProgressSpinner();
            } else if ("com.calvotia.rezpectordev.Audio142470.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.calvotia.rezpectordev.Audio142470.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // anything here.
                String status
                        = intent.getStringExtra("com.calvotia.rezpectordev.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus
                            = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideProgressSpinner();
                            break;
                        }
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
                // indexOfUri gives -1 for a uri that is not in this playlist, and such a broadcast
                // is ignored.
                int groupPosition = playlist.indexOfUri(intent.getStringExtra("com.calvotia.rezpectordev.extra.FROM_URI"));
                if (groupPosition >= 0) {
                    playTrackAt(groupPosition);
                }
            }
        }
    }
    /**
     * Every player broadcast is ignored unless the service plays this screen's playlist.
     * STATE_CHANGED updates the buttons, title, seek bar and blinking for the new state, then
     * redraws the list. The other actions update the seek bar or the title, or show an error in
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.calvotia.rezpectordev.broadcast.STATE_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.calvotia.rezpectordev.extra.STATE");
                    intent.getIntExtra("com.calvotia.rezpectordev.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state
                            = AudioService.PlaybackState.valueOf(status);
                    switch (state) {
                        // Preparing shows the pause button, resets the bar and time to zero, and
                        // stops any blinking with the time label left visible.
                        case Preparing: {
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        }
                        // Stopped resets the bar and time, shows play, stops blinking, and blanks
                        // the title unless it already shows no_track.
                        case Stopped: {
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null
                                    && !statusText
                                            .equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }
                        // Paused makes the time label blink until the next state change stops it.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvotia.rezpectordev.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.calvotia.rezpectordev.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                } else if ("com.calvotia.rezpectordev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.calvotia.rezpectordev.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A real text is blanked while the service is
                    // stopped and the title is not no_track, so the blank title set in the Stopped
                    // state is kept.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.calvotia.rezpectordev.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.calvotia.rezpectordev.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.calvotia.rezpectordev.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * A Handler created without a looper uses the looper of the thread that creates it, which for
     * an activity field is the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * Moves the bar and the time label to the service's position, and reschedules itself every
     * 1000 ms while the service plays; once playback stops, the chain ends. Without a service or a
     * cached seek bar it does nothing and is not rescheduled.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. Starting from false,
     * the first tick hides the label and the second shows it. The player states stop the timer and
     * make the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private boolean blinkVisible = false;
    /**
     * On connect, takes the service from the binder, refreshes the seek bar, and starts blinking
     * if this playlist is paused. A service with no playlist, or an empty one, is given this
     * screen's playlist. A matching service playlist replaces this screen's own object and the
     * adapter is pointed at it, so the list and the service share one instance. A pending refresh
     * then plays track 0, and the indicators show the stored modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((LocalBinder)service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist sharedPlaylist
                        = audioService.getPlaylist();
                if (sharedPlaylist == null || sharedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean merged;
                    merged = playlist.matches(sharedPlaylist);
                    if (merged) {
                        // With the service's object shared, index and state changes the service
                        // makes show up in this list without copying.
                        playlist = sharedPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter
                                = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(sharedPlaylist);
                    }
                }
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cache file name selected each time the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio142470_cache.dat";
    /**
     * On connect, the service switches to this screen's cache file, the adapter receives the
     * service, and a CacheStateTask reconciles the listed tracks' cache entries. On disconnect,
     * the flag and cacheHandle are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCacheFile(CACHE_FILENAME);
            if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                ((AudioListAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio142470.this;
            cacheStateTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Runs in the background to bring each listed track's cache entry in line with the disk and
     * the player, and returns whether any entry changed; onPostExecute then redraws the list.
     * activity must be set before execute. The loops stop early once the task is cancelled.
     */
    final class CacheStateTask extends AsyncTask {
        Audio142470 activity;

        @Override
        protected final Object doInBackground(Object[] object) {
            boolean isCacheDirty;
            if (activity.playlist != null
                    && activity.cacheService != null) {
                boolean cacheEnabled
                        = CacheSettings.isCacheEnabled();
                boolean autoDownload
                        = CacheSettings.isAutoDownload();
                // With a service, stale downloaded flags are cleared, queued items may be
                // downloaded again, and play statuses are corrected against the service's current
                // track. Without a service, only the downloaded flags are checked.
                if (activity.audioService != null) {
                    boolean isActivePlaylist;
                    isActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Off this playlist the empty item is used, and isActivePlaylist being false
                    // keeps every track from being treated as current.
                    AudioItem currentStreamItem
                            = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    isCacheDirty = false;
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem playlistItem
                                = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String streamURL
                                    = playlistItem.uri;
                            boolean isCurrentTrack = playlistItem.matches(currentStreamItem);
                            if (activity.cacheService.contains(streamURL)) {
                                CacheItem cacheItem
                                        = activity.cacheService.getCacheItem(streamURL);
                                // An entry loses its downloaded flag unless cacheEnabled is on and
                                // the cached file exists on disk.
                                if (cacheItem.downloaded
                                        && !(cacheEnabled && cachedFileExists(activity, streamURL))) {
                                    activity.cacheService.setDownloaded(streamURL, false);
                                    isCacheDirty = true;
                                }
                                CacheItem.CacheStatus cacheStatus
                                        = cacheItem.status;
                                // With autoDownload on, a QUEUED entry is downloaded again,
                                // but only if it is cacheable and not a live stream. Otherwise a
                                // PLAYING or STREAMING entry that is not the service's current
                                // track on this playlist is set to STOPPED.
                                if (autoDownload
                                        && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.download(playlistItem.uri, false, false);
                                    }
                                } else {
                                    if ((cacheStatus == CacheItem.CacheStatus.PLAYING
                                            || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                            && (!isActivePlaylist || !isCurrentTrack)) {
                                        activity.cacheService.setStatus(streamURL, CacheItem.CacheStatus.STOPPED);
                                        isCacheDirty = true;
                                    }
                                }
                            }
                            // For the service's current track, the status follows the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves the status as it is. Each write marks the cache as
                            // changed.
                            if (isActivePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(streamURL, CacheItem.CacheStatus.STREAMING);
                                        isCacheDirty = true;
                                    } else {
                                        activity.cacheService.setStatus(streamURL, CacheItem.CacheStatus.PLAYING);
                                        isCacheDirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(streamURL, CacheItem.CacheStatus.PAUSED);
                                    isCacheDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    isCacheDirty = false;
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem playlistItem
                                = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String streamURL
                                    = playlistItem.uri;
                            if (activity.cacheService.contains(streamURL)
                                    && activity.cacheService.getCacheItem(streamURL).downloaded
                                    && !(cacheEnabled && cachedFileExists(activity, streamURL))) {
                                activity.cacheService.setDownloaded(streamURL, false);
                                isCacheDirty = true;
                            }
                        }
                    }
                }
            } else {
                isCacheDirty = false;
            }
            return isCacheDirty;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter can be touched here. A
            // cancelled task or an unchanged cache redraws nothing.
            Boolean isCacheDirty = (Boolean)result;
            if (!isCancelled()
                    && isCacheDirty
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter
                        = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
