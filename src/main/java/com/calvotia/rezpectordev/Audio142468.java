/*
 * Shows one fixed audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, downloads through a bound AudioCacheService, and loading, expanding and saving of
 * the list through the Audio142468_PlaylistManager service. onCreate either builds the list from
 * resource arrays or asks the manager to load it. onStart binds both services and registers
 * receivers whose broadcasts replace the playlist, move the seek bar and switch play and pause;
 * onStop undoes all of that in turn. Context-menu group ids pick per-track actions: setting a
 * system sound after permission steps, sharing, a track-info dialog and cache commands. Shuffle
 * and repeat modes persist in shared preferences.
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

public class Audio142468 extends AndromoActivity implements AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener, View.OnClickListener {
    /**
     * URI that isNewUri rejects. It is restored from the saved state in onCreate and written back
     * in onSaveInstanceState under the key "LastBad7Html". Being volatile, a write on one thread
     * is seen by a later read on another.
     */
    volatile String lastBadUri;

    /**
     * Hooks the parent activity class calls through these overrides: a toolbar is shown, the
     * parent chain comes from a string-array resource, the analytics type string is "Audio", no
     * custom window colour is handled, and the activity is not a detail screen.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        // Reachability is delegated to the static sParentHelper, which every instance shares, with
        // the key "material".
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Resource id of the localized app name; -1 means not looked up yet. onCreate fills it once
     * through LocaleUtils, and both share paths use it for the generic "listening to" text when no
     * track text can be built.
     */
    int appNameResId = -1;

    // State data

    String trackInfoTitle;
    /**
     * Texts of the track-info dialog (id 2). setTrackInfoFields fills them, onPrepareDialog shows
     * each section only when its text is non-empty, and all of them go through the saved instance
     * state so the dialog survives a rotation with the same content.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is open; non-null means a fetch is
     * pending. It is saved as a parcel, and onCreate treats a restored value as state to handle
     * again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True from the moment dialog 2 is requested until its OK button or cancel clears it;
     * onPrepareDialog fills views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    InfoTask trackInfoTask;
    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
     * by onPrepareDialog; showTrackInfo resets it to 0 for a new result.
     */
    int trackInfoScrollY;
    /**
     * Set when showProgress runs before the refresh menu item exists; onCreateOptionsMenu calls
     * showProgress again once it has the item, and the flag is saved across rotation.
     */
    private boolean startProgressPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. After onServiceConnected or a manager broadcast it may be the
     * very object the service plays, so changes to its modes or index then reach the service too.
     */
    private Playlist playlist;

    /**
     * Taken from the local binder in onServiceConnected. It stays null until the first connection
     * and is cleared only in onDestroy, not on disconnect or unbind.
     */
    private AudioService audioService;

    /**
     * Cached views. seekBar is looked up again by each syncServiceState; titleView is set to null
     * by playTrackAt and onStop so the next sync writes the service's now-playing text again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;

    /**
     * Last text passed to setTrackTitle; saved under "StatusText" so onCreate can put the same
     * title back after a rotation.
     */
    private String statusText;

    private int toolbarSwatchColor;

    // Pending permission request code and the track it applies to

    private int pendingRequestCode = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a system-sound request
     * that waits on a permission dialog or the settings screen; -1 in both means none is pending.
     * Every exit path of the permission flow resets them.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reread from PodcastPreferences at the start of each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM; // default to streaming

    //------------------------
    //  Receivers
    //------------------------

    // Receiver to handle broadcast intents from the player service.

    private AudioServiceReceiver audioServiceReceiver;
    // Receiver to handle broadcast intents from setting a ringtone.

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives DOWNLOADED and ALREADY_IN_CACHE broadcasts so a download asked with autoplay starts
     * its track.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    // Receiver to handle broadcast intents from playlist manager
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background pass that reconciles cache statuses with the player; started on each
     * cache-service connection and cancelled in onStop.
     */
    private CacheStatusTask cacheTask;

    // Miscellaneous

    private Toast toast = null;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it when the playlist can
     * be expanded, and it is saved across rotation.
     */
    private boolean needRefreshAction;
    /**
     * ARGB tints for the player controls; onCreate replaces both through applyToolbarTheme(-1),
     * and the swatch callback replaces them again. primaryColor marks an active shuffle or repeat
     * indicator, accentColor an inactive one.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBound is true while connected; serviceBindRequested is true from the bind call until
     * onStop. onStart binds only when both are false, which keeps a second onStart before the
     * connection arrives from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Flags that decide which context-menu entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on; showShareAction decides whether the toolbar share action is
     * kept.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * When true, the next updateListAdapter or service connection that finds the list starts track
     * 0 and then clears the flag; onCreate sets it to false.
     */
    private boolean refreshOnRestart;
    /**
     * True when the resource arrays describe a list the playlist manager must expand; it switches
     * onCreate, onRestart and onStop to the manager's load, expand and save paths.
     */
    private boolean playlistExpandable;
    private boolean blinkOn = false;
    /**
     * Blinks the current-time text while paused: each tick shows the view if blinkOn is set and
     * hides it otherwise, then flips blinkOn. Starting from false, the first tick hides the text
     * and the second shows it. The Paused broadcast starts it, and Stopped, Playing and Preparing
     * stop it and force the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The options menu's refresh item, or null before the menu is built or when refresh was
     * removed; showProgress and hideProgress swap its action view for a spinner.
     */
    private MenuItem refreshMenuItem;

    /**
     * True after onRetainCustomNonConfigurationInstance, set back to false by each onPause.
     */
    private boolean retainingInstance;

    /**
     * Created during construction, so it is bound to the looper of the thread that builds the
     * activity; runnables posted from fetch callbacks therefore run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Static, so every instance of this activity shares the same helper and flag.
     */
    private static AndromoActivity.ParentChecker sParentHelper = new ParentChecker();
    private static boolean sFirstRun = true;

    /**
     * Builds "listening to" text from the track. For a name "N" with artist "A" and year "C" the
     * title is "N (A, C)"; with album "B" only, "N (B)". A custom URI is appended after a space. A
     * track without a name uses its URI, and a null item or empty URI gives empty text.
     */
    private String formatTrackTitle (AudioItem item) {
        String title;

        if (item != null)
        {
            title = item.title;
            // An empty or null title makes the branch below fall back to the URI alone.
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    title = title + " (";

                    // Details join in the order artist, album, year, comma-separated inside one
                    // pair of parentheses; with all three the result is "N (A, B, C)".
                    if (hasArtist)
                    {
                        title = title +  artist;
                        if (hasAlbum)
                        {
                            title = title + ", " +  album;
                        }
                        if (hasYear)
                        {
                            title = title + ", " +  year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title = title +  album;
                        if (hasYear)
                        {
                            title = title + ", " +  year;
                        }
                    }
                    else if (hasYear)
                    {
                        title = title +  year;
                    }

                    title = title + ")";
                }
                if (item.hasUri()) title = title + " " + item.uri;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) title = item.uri;
                else title = "";
            }
        }
        else
        {
            title = "";
        }
        // An empty title stays empty instead of being formatted, so callers can test the length
        // and substitute the generic app-name text.
        return (title.length() == 0) ? "" : getString(R.string.listening_to, title);
    }

    /**
     * Carries out a system-sound request once WRITE_EXTERNAL_STORAGE is held, or asks for it. When
     * granted, codes 1, 2 and 3 call setTrackAs with ringtone, notification or alarm at once;
     * otherwise the system dialog reports back through onRequestPermissionsResult with the same
     * code. The pending fields are written first so the dialog callbacks and that result handler
     * can read them.
     */
    private void startSaveWithPermission (int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again
                // once the user confirms.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code rather than the parameter, so the
                                        // request made after the explanation dialog carries the
                                        // same code onRequestPermissionsResult expects.
                                        ActivityCompat.requestPermissions(Audio142468.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    // showConfirmDialog gives the Cancel button this same
                                    // listener, so a refusal lands here and drops the pending
                                    // request.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Permission already held: act now and clear the pending request, since no result
            // callback will follow.
            switch (requestCode) {
                case 1: setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, with an age limit in
     * milliseconds; onCreate passes one day or 0, onRestart one day. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the list
     * afresh.
     */
    private void loadPlaylist (long ageMillis) {
        Intent intent = new Intent("com.calvotia.rezpectordev.Audio142468.PlaylistManager.action.LOAD", null, this, Audio142468_PlaylistManager.class);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", "Audio142468_playlist.json");
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(intent);
    }

    private void setTrackInfoFields (AudioItem item, StreamInfo metadata) {
        // Compares against the shared StreamInfo.empty() object by reference, so only real
        // metadata builds the stream-status section.
        if (metadata != null && metadata != StreamInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // The song title goes under the item title after one blank line: item "Radio X" with
            // song "Tune" gives "Radio X", an empty line, then "Tune".
            if (metadata.getSongTitle().length() > 0) trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            else trackInfoTitle = item.title;
            // Builds five lines: online or offline from serverStatus being non-zero, current and
            // unique listeners, peak listeners, maximum listeners and bitrate, each from a
            // formatted string resource.
            trackInfoShoutcast = (metadata.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are emptied on every call, so the dialog hides those three
        // sections for every fetched result.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Delivers a fetch result. The running-fetch state is cleared at once; the dialog work is
     * posted to the handler so it runs on the activity's thread whatever thread calls. There the
     * progress dialog 3 is removed, the fields are filled, the scroll is reset and dialog 2 is
     * shown.
     */
    void showTrackInfo (final AudioItem item, final StreamInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run () {
                removeDialog(3); // id = 3, progress
                setTrackInfoFields(item, metadata);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2); // id = 2
                isNewUri(item.uri);
            }
        });
    }

    /**
     * Applies the mode to the local list and to the service's list, updates the indicator, stores
     * the mode's name under PLAYLIST_MODE and shows the optional toast. Switching to SEQUENTIAL
     * only changes the mode field and leaves the present order as it is.
     */
    private void setShuffleMode (Playlist.ShuffleMode newMode, String toast) {
        Playlist curr;

        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        if (audioService != null) curr = audioService.getPlaylist();
        else curr = null;

        if (curr != null)
        {
            curr.shuffleMode = newMode;
            // The service's list is shuffled only when hasSameOrder says it differs from the local
            // list, so a shared list is not shuffled twice.
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !curr.hasSameOrder(playlist) : true)) curr.shuffle();
        }

        updateShuffleIndicator(newMode);

        // The same preferences file holds REPEAT_MODE; commit writes synchronously, so a
        // getShuffleMode call straight after reads the new value.
        SharedPreferences settings = getSharedPreferences("com.calvotia.rezpectordev.AudioActivity", MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * Only SHUFFLE keeps the current drawable and takes primaryColor; SEQUENTIAL and any other
     * mode restore the shuffle icon in accentColor, so the primary tint marks shuffle as on.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode newMode)
    {

        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (newMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor; ONE_TRACK switches to the repeat-one icon
     * and ALL_TRACKS to the plain icon, both ending in primaryColor, so any active repeat stands
     * out in the primary tint.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode newMode)
    {

        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (newMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service, then on the local list, then refreshes the indicator and
     * stores the mode's name under REPEAT_MODE before the optional toast.
     */
    private void setRepeatMode (Playlist.RepeatMode newMode, String toast) {
        if (audioService != null) audioService.setRepeatMode(newMode);
        if (playlist != null) playlist.repeatMode = newMode;
        updateRepeatIndicator(newMode);
        SharedPreferences settings = getSharedPreferences("com.calvotia.rezpectordev.AudioActivity", MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * OK and Cancel share one listener, so each caller switches on the button id; closing the
     * dialog with back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons (boolean state) {
        // Forced to false unless the service plays this screen's list, so playback of another list
        // leaves Play visible. Exactly one of the two buttons is visible afterwards.
        state = state && isServicePlayingPlaylist();
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (state) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (state) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isNewUri (String uri) {
        // Null is never new; with lastBadUri null, any non-null URI counts as new.
        return uri != null && !uri.equals(lastBadUri);
    }

    private boolean isCachedFileOnDisk (String uri) {
        // False until the cache service is bound or when the URI is empty; otherwise checks that
        // the path the cache service gives for the URI exists. CacheStatusTask calls it on its
        // worker thread.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Android 6 and later need the user to allow system-setting changes before a sound can be set.
     * The request is stored, and after OK the settings page for this package opens with request
     * code 50; onActivityResult checks canWriteSettings again and resumes startSaveWithPermission.
     */
    private void requestWriteSettingsPermission (int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.calvotia.rezpectordev"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast is made lazily and reused: each call sets new text on it and shows it again. Null
     * or empty messages show nothing.
     */
    private void showToast (String message) {
        if (message != null && message.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The parameter shadows the field of the same name, and onToolbarSwatchReady passes the
     * toolbar's text color in. -1 takes primaryColor from the text color of the theme's toolbar
     * style, any other value is used as is. accentColor starts as primaryColor and becomes the
     * style's secondary text color when the style resolves, with primaryColor passed along.
     * Transport controls, title and times get the primary tint, shuffle and repeat the accent one.
     */
    private void applyToolbarTheme (int toolbarSwatchColor) {
        int toolbarThemeResId;

        if (toolbarSwatchColor == -1)
        {
            toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarThemeResId));
        }
        else primaryColor = toolbarSwatchColor;

        accentColor = primaryColor;

        toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarThemeResId), primaryColor);

        ImageView play = findViewById(R.id.play);
        if (play != null) play.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView title = findViewById(R.id.track_title);
        if (title != null) title.setTextColor(primaryColor);

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(primaryColor);

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView next = findViewById(R.id.next);
        if (next != null) next.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(primaryColor);
    }

    /**
     * Hands newPlaylist to the service and resets its start position. When the service holds some
     * other list that does not match newPlaylist, the method returns and leaves the service alone.
     * When it matches, the service's current index is kept if that slot holds the item the service
     * is playing; otherwise the playing item is looked up in newPlaylist, first as an item, then
     * by URI, and set as current when found.
     */
    private void syncPlaylist (Playlist newPlaylist) {
        int currTrackIndex;
        AudioItem item;

        if (audioService != null && newPlaylist != null)
        {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null)
            {
                Playlist.sync();
                if (!currentServicePlaylist.sameAs(playlist))
                {
                    if (!currentServicePlaylist.matches(newPlaylist)) return;

                    currTrackIndex = currentServicePlaylist.getCurrentIndex();
                    // Example: the service list points at index 3 and its item equals the
                    // service's current item, so 3 is set on newPlaylist; if the two differ, the
                    // index comes from searching newPlaylist instead.
                    if (currTrackIndex == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(currTrackIndex), audioService.getCurrentItem()))
                    {
                        currTrackIndex = -1;
                        item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            currTrackIndex = newPlaylist.indexOf(item);
                            if (currTrackIndex == -1) currTrackIndex = newPlaylist.indexOfUri(item.uri);
                        }
                    }

                    if (newPlaylist.isValidIndex(currTrackIndex)) newPlaylist.setCurrentIndex(currTrackIndex);

                }
                // The new list carries the service's current playback state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Starts SetRingtoneService with the item, the playlist folder and the sound type. It needs
     * mounted external storage and a selected, non-live track; otherwise a toast names the reason.
     * A ringtone also needs telephony, while notification and alarm sounds do not.
     */
    private void setTrackAs (int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item;
            if (playlist != null)
            {
                item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calvotia.rezpectordev.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.calvotia.rezpectordev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.calvotia.rezpectordev.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText (String totalTime) {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(totalTime);
    }

    /**
     * Moves the local cursor to index, then hands the list to the service with autoplay off and a
     * play command carrying the index. The item is read from the adapter, so recyclerView must
     * already exist. titleView is cleared so the next sync writes the service's now-playing text.
     */
    private void playTrackAt (int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.calvotia.rezpectordev.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // Not yet connected: bind with the play intent and let onServiceConnected sync the
            // views; when connected, sync at once.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncServiceState();
            }
        }
    }

    private void setCurrentTimeText (String currentTime) {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName (int type) {
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Starts a fresh expansion in the playlist manager. A playlist built with this list's id, the
     * stored modes and this class as owner is published through the static setCurrentPlaylist
     * before the start intent, which names the four resource arrays by id and asks for a save
     * afterwards. The refresh spinner is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist () {
        Intent intent;
        Playlist.PlaylistBuilder builder;

        intent = new Intent("com.calvotia.rezpectordev.Audio142468.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio142468_PlaylistManager.class);

        builder = new Playlist.PlaylistBuilder(this);

        // The same id string onCreate gives the static list, so both build paths label the list
        // alike.
        builder.id = "Audio142468/playlist_604878_417767_142468";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio142468_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio142468_track_files);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio142468_track_titles);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio142468_track_descriptions);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio142468_track_types);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", "Audio142468_playlist.json");
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgress();
    }

    /**
     * Also stored in statusText for the saved state; the view is found on first use.
     */
    private void setTrackTitle (String title) {
        statusText = title;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Creates the adapter on first use, with this activity as click and menu listener and the
     * cache service, possibly still null; later calls only swap the playlist. It then scrolls to
     * the row stored as "listIndex" by savePlaybackPosition, defaulting to 0. With
     * refreshOnRestart set and both list and service present, track 0 starts when the service is
     * stopped, or paused on a different list, and the flag is then cleared.
     */
    private void updateListAdapter () {
        if (recyclerView != null)
        {

            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio142468, cacheService));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                int savedIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(savedIndex);
            }

            if (refreshOnRestart && playlist != null && audioService != null)
            {
                boolean serviceIsPlayingDifferentList = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && serviceIsPlayingDifferentList)) playTrackAt(0);
                refreshOnRestart = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences("com.calvotia.rezpectordev.AudioActivity", MODE_PRIVATE);
        // valueOf throws IllegalArgumentException for a stored name that is not a constant and
        // never returns null, so the fallbacks below apply only when no preferences object is
        // returned.
        if (settings != null) repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences("com.calvotia.rezpectordev.AudioActivity", MODE_PRIVATE);
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default stored name.
        if (settings != null) shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is) as "listIndex" in this activity's own
     * preferences, plus the player state and current track when a list exists. Runs on each
     * onPause and before a refresh, so updateListAdapter can scroll back later.
     */
    private void savePlaybackPosition () {
        int topIndex;
        if (layoutManager != null)
        {
            topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) topIndex = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", topIndex);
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

    private boolean isServicePlayingPlaylist () {
        // Gate used by the seek bar, the receivers and the transport buttons: true only when the
        // service's list matches this screen's list.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings () {
        // Below Android 6 no separate grant exists, so writing system settings always counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {

            return Settings.System.canWrite(this);
        }
        else
            return true;
    }

    private boolean hasTelephony () {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null manager counts as telephony; only a reported PHONE_TYPE_NONE blocks ringtone
        // setting and hides that menu entry.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // -----------------------------------
    // Progress/Refresh button indicator
    // -----------------------------------

    private void showProgress () {
        // Without the menu item yet, only the pending flag is set; onCreateOptionsMenu calls this
        // again once the item exists.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
    }

    private void hideProgress () {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // The pending flag is cleared even when no item exists, so a menu built later shows no
        // spinner.
        startProgressPending = false;
    }

    // --------------------------
    //  Service-related methods
    // --------------------------

    private void syncServiceState () {
        // Pulls duration, position and title from the service into the player views. The seek bar
        // is looked up afresh each call because onStop sets it to null; it stays disabled while
        // the service plays another list or before the first connection.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isServicePlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when titleView is null, that is on first use or
                    // after playTrackAt or onStop cleared it.
                    if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition;
                    currentPosition = audioService.getPosition();
                    // -1 means the service reports no position yet, so the bar and text show the
                    // start instead.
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

                    // The same variable now holds the duration; -1 again falls back to "0:00".
                    currentPosition = audioService.getDuration();
                    if (currentPosition != -1)
                    {
                        setTotalTimeText(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progressUpdater loop only while playing; that loop
                    // stops itself once playback halts.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each sync. Only user drags act: the
                // service seeks when it plays this list, and the time text follows the thumb in
                // any case.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                                if (fromUser && audioService != null)
                                {
                                    if (isServicePlayingPlaylist()) audioService.seekTo(progressValue);
                                    setCurrentTimeText(TimeFormat.format(progressValue));
                                }
                            }

                            public void onStartTrackingTouch (SeekBar seekBar) {
                            }

                            public void onStopTrackingTouch (SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the local list through the manager's static setCurrentPlaylist before starting the
     * save, since the intent carries only the file name.
     */
    private void savePlaylist () {
        Intent intent;

        intent = new Intent("com.calvotia.rezpectordev.Audio142468.PlaylistManager.action.SAVE", null, this, Audio142468_PlaylistManager.class);
        intent.putExtra("com.calvotia.rezpectordev.PlaylistManager.extra.FILENAME", "Audio142468_playlist.json");
        Audio142468_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Runs on UI thread
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected (ComponentName className, IBinder binder) {
            // The binder is the in-process LocalBinder, so the service object is used directly
            // instead of through messages.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            syncServiceState();
            // A service paused on this playlist on bind starts the time display blinking straight away.
            if (isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) if (blinkTimer != null) blinkTimer.start();
            // Reconciles lists on connect: a service with no list or an empty one takes this
            // screen's list; one with a matching list makes this screen adopt the service's
            // object, so both share index and state; otherwise the service keeps playing its own
            // list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                if (refreshOnRestart)
                {
                    playTrackAt(0);
                    refreshOnRestart = false;
                }
            }
            // Indicators follow the stored modes, not the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected (ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };



    private CacheHandle cacheRequest;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected (ComponentName className, IBinder binder) {
            // Points the cache service at this activity's own cache file, gives it to an existing
            // adapter, then starts a new CacheStatusTask to reconcile statuses; onStop cancels
            // that task.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCacheFile("Audio142468_cache.dat");
            if (recyclerView != null && recyclerView.getAdapter() != null)
                ((AudioListAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            cacheTask = new CacheStatusTask();
            cacheTask.activity = Audio142468.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected (ComponentName className) {
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Reposts itself every 1000 ms while the service is playing and stops on its own once it is
     * not; onStop nulling seekBar also ends the loop at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run ()
        {
            int currentPosition;
            if (audioService != null && seekBar != null)
            {
                currentPosition = audioService.getPosition();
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
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onTrackClick (int trackIndex) {
        // Negative indexes, such as a row without a position, are ignored.
        if (trackIndex >= 0)
        {
            playTrackAt(trackIndex);
        }
    }

    @Override
    public void onCreateTrackContextMenu (ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasTelephony()) menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu) menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu) menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu) menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            if (item != null)
            {
                // The download and cache entries (groups 11 to 19), as the track's cache status
                // and the player allow them.
                CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
                // True when the service plays this list and this row is its current track; the
                // adapter uses it, and whether the service is playing, to choose entries.
                boolean current = isServicePlayingPlaylist() && playlist.isCurrentIndex(trackIndex);
                AudioListAdapter.addCacheEntries(menu, trackIndex, item, cacheItem, current, current && audioService.isPlaying());
            }
        }
    }

    @Override
    protected void onStart () {
        super.onStart();

        // The player mode is reread on every start.
        playerType = PodcastPreferences.getPlayerMode(this);

        // Setup and bind to AudioService.

        if (!serviceBound && !serviceBindRequested)
        {

            // Set before bindService so a repeated onStart before onServiceConnected does not bind
            // again.
            serviceBindRequested = true;

            Intent intent = new Intent("com.calvotia.rezpectordev.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calvotia.rezpectordev.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE); // calls onServiceConnected when the service is bound

        }
        // The download cache is bound beside it; cacheConnection syncs the list with it.
        if (!cacheServiceBound)
        {
            // bindService returns false when the bind fails, and onStop unbinds only when this
            // stored result is true.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Instantiate receivers for broadcast intents from the services and the playlist manager and register them

        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.calvotia.rezpectordev.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.calvotia.rezpectordev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.calvotia.rezpectordev.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.calvotia.rezpectordev.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.calvotia.rezpectordev.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.calvotia.rezpectordev.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.calvotia.rezpectordev.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (cacheServiceReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.calvotia.rezpectordev.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.calvotia.rezpectordev.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheServiceReceiver, cacheFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter expandFilter = new IntentFilter("com.calvotia.rezpectordev.Audio142468.PlaylistManager.broadcast.PLAYLIST_LOADED");
            expandFilter.addAction("com.calvotia.rezpectordev.Audio142468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            expandFilter.addAction("com.calvotia.rezpectordev.Audio142468.PlaylistManager.broadcast.PLAYLIST_SAVED");
            expandFilter.addAction("com.calvotia.rezpectordev.Audio142468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandFilter.addAction("com.calvotia.rezpectordev.Audio142468.PlaylistManager.broadcast.ERROR");
            expandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, expandFilter);
        }

        // Before the first connection audioService is null and the seek bar is disabled; after an
        // earlier stop it still holds the old instance until a new connection replaces it.
        syncServiceState();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvotia.rezpectordev.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.calvotia.rezpectordev.SetRingtoneService.ERROR".equals(action))
            {
            }
        }

    }

    @Override
    protected void onStop () {
        super.onStop();

        if (playlistExpandable && !Audio142468_PlaylistManager.isSaving(this)) savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            // Paired with the bind in onStart or playTrackAt, connected or still connecting.
            // Clearing both flags allows the next onStart to bind again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (cacheServiceReceiver != null)
        {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes the next sync look them up again and rewrite the title, and ends
        // any running progressUpdater loop.
        titleView = null;
        seekBar = null;

        hideProgress();
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        boolean handled = true;

        int index = item.getItemId();

        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case 1: // ringtone
                    if (showRingtoneMenu)
                    {
                        if (canWriteSettings()) startSaveWithPermission(1, index); // set ringtone
                        else requestWriteSettingsPermission(1, index);
                    }
                    break;

                case 2: // notification
                    if (showNotificationMenu)
                    {
                        if (canWriteSettings()) startSaveWithPermission(2, index); // set notification
                        else requestWriteSettingsPermission(2, index);
                    }
                    break;

                case 3: // alarm
                    if (showAlarmMenu)
                    {
                        if (canWriteSettings()) startSaveWithPermission(3, index); // set alarm
                        else requestWriteSettingsPermission(3, index);
                    }
                    break;

                case 4: // share
                    if (showShareMenu)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null)
                            {
                                String shareContent = formatTrackTitle(trackItem);
                                // A track that yields no text still shares the generic "listening
                                // to" line with the app name.
                                if (shareContent.length() == 0) shareContent = getString(R.string.listening_to, LocaleUtils.getString(this, appNameResId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareContent);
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
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    break;

                case 6: // Get track info and metadata

                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            trackItem.type.isLiveStream();

                            // showDialog(3) leads to onPrepareDialog(3), which starts the fetch
                            // for this pending item.
                            pendingTrackInfoItem = trackItem;
                            showDialog(3);

                        }
                    }
                    break;

                // Download and play afterwards. With the bound service the last argument is true;
                // otherwise a start intent with AUTOPLAY true goes to the cache service, and
                // AudioCacheServiceReceiver plays the track when the broadcast carries that flag
                // back.
                case 11: // Cache
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(trackItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.calvotia.rezpectordev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvotia.rezpectordev.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.calvotia.rezpectordev.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Same as group 11 but without autoplay, so the file is only stored.
                case 12: // Cache only
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(trackItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.calvotia.rezpectordev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvotia.rezpectordev.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.calvotia.rezpectordev.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: // Cancel cache
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) cacheService.cancelDownload(trackItem.uri);
                    }
                    break;

                // Groups 14 and 15 both start the chosen track through playTrackAt.
                case 14: // Play now
                    playTrackAt(index);
                    break;

                case 15:
                   playTrackAt(index);
                    break;

                case 16: // Pause
                    // Acts only when the row is the current track of the list the service plays,
                    // so other rows cannot pause unrelated playback.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18: // Reset
                {
                    // Rewinds the stored progress of the track to 0 in the cache service. For the
                    // service's current track the player also seeks to 0. The list redraws only
                    // when something was reset.
                    if (audioService != null && playlist != null)
                    {
                        boolean trackHasServiceCursor = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            trackHasServiceCursor = true;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        else if (cacheService != null)
                        {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                trackHasServiceCursor = true;
                        }
                        if (trackHasServiceCursor)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or through a DELETE start
                // intent when it is not bound.
                case 19: // Uncache
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(trackItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.calvotia.rezpectordev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvotia.rezpectordev.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    // -----------------------------------------------------------------------
    //  Option item management
    // -----------------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeat;
        int itemId;

        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null)
        {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null)
            {
                mode = getShuffleMode();
                itemId = mode != Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null)
        {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null)
            {
                repeat = getRepeatMode();
                switch (repeat)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) showProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;

        switch (id)
        {
            case 2: // Track info
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int item) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: // Track info fetch progress
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress aborts a running fetch, forgets the pending item and
                // removes the dialog so later requests get a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    private View trackInfoView;

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2 /* track info */)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = trackInfoView .findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the "no title" string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) textView.setText(trackInfoTitle);
                    else textView.setText(getString(R.string.track_has_no_title));
                }
                View divider = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                divider = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                divider = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                divider = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll applies after the new text is laid out;
                            // scrollTo before layout would have no content height to move within.
                            scrollView.post(new Runnable() {
                                public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3 /* getting track info */)
        {

            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // Metadata for a live stream is fetched only when isNewUri accepts the URI,
                // that is, it is non-null and differs from lastBadUri. Otherwise the dialog opens
                // at once with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (isNewUri(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        Callbacks.DownloadListener listener;
                        // The listener gets this activity and the item so the downloaded stream
                        // data can reach showTrackInfo.
                        listener = new Audio142468_TrackDownloadListener(this, item);
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener;
                    listener = new Audio142468_TrackInfoFetchCallback(this, item);
                    // Assets open through AssetManager.openFd, under the playlist folder when one
                    // is set: folder "audio" with URI "a.mp3" opens "audio/a.mp3". openFd throws
                    // IOException for a missing or compressed asset; the fetch state is then
                    // cleared and an empty-info runnable is posted.
                    if (item.isAsset())
                    {
                        AssetInfoTask task;
                        task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetName = item.uri;
                            String folder = playlist.folder;
                            if (folder == null || "".equals(folder)) task.execute(getAssets().openFd(assetName));
                            else task.execute(getAssets().openFd(folder + "/" + assetName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio142468_TrackInfoEmptyRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Any other track is read by FileInfoTask from its URI.
                        FileInfoTask task;
                        task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // No pending item means nothing to fetch: dialog 3 is removed on the next handler
                // pass and the failure toast shows.
                if (handler != null) handler.post(new Audio142468_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
                String shareContent = "";
                // The service's now-playing text is preferred unless it is the "no track"
                // placeholder, and the current item's custom URI follows after a space; without a
                // track in the service, the local current item is formatted instead.
                if (audioService != null && audioService.hasTrack())
                {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) shareContent = getString(R.string.listening_to, name);
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasUri()) // if has custom URI pattern
                    {
                        if (shareContent.length() > 0) shareContent = shareContent + " ";
                        shareContent = shareContent + trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem trackItem = playlist.getCurrentItem();
                    shareContent = formatTrackTitle(trackItem);
                }
                // Falls back to a generic text from appNameResId when nothing else was found.
                if (shareContent.length() == 0) shareContent = getString(R.string.listening_to, LocaleUtils.getString(this, appNameResId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareContent);

                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // The scroll position is saved first so the rebuilt list can return to it.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Always answers with the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus playlistStatus = Audio142468_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED) loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) startSaveWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode)
        {
            case 1: // ringtone
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, do the task once more
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: // notification
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, do the task once more
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: // alarm
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, do the task once more
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onToolbarSwatchReady (int swatchColor, int textColor) {
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setToolbarTitle(R.string.Audio142468_activity_title);

        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null)
        {
            musicStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
            musicStub.setInflatedId(View.NO_ID);
            // Inflate and set the layout for the "music_controls" ViewStub:
            if (musicStub.inflate() == null) musicStub.setVisibility(View.GONE);
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        // navigate prev/next in playlist

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) appNameResId = LocaleUtils.getAppNameResId(this);

        boolean handledState = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item marks state to handle again; with it, or with the info
            // dialog showing, the load below passes 0 instead of one day.
            handledState = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the player title before any service connection.
            if (statusText != null) setTrackTitle(statusText);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshOnRestart = false;
        if (!Audio142468_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio142468_track_types, R.array.Audio142468_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;

                if (showingTrackInfo || handledState)
                {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio142468/playlist_604878_417767_142468";
                builder = builder.fromResources(this,
                    R.array.Audio142468_track_files,
                    R.array.Audio142468_track_titles,
                    R.array.Audio142468_track_descriptions,
                    R.array.Audio142468_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateListAdapter();
            }
        }
        else
        {
            // The manager's playlist shows until its broadcast brings the one it is working on.
            playlist = Audio142468_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) updateListAdapter();
            if (savedInstanceState == null)
            {
                // Only a fresh start computes these; after a rotation they came from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio142468_track_types, R.array.Audio142468_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner returns when the manager is still expanding from before the rotation.
            if (Audio142468_PlaylistManager.isExpanding(this)) showProgress();
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        applyToolbarTheme(-1); // apply a standard theme until the toolbar swatch is ready
    }

    @Override
    public void onClick (View view) {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.calvotia.rezpectordev.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.calvotia.rezpectordev.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    break;
                case R.id.stop:
                    if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                case R.id.prev:
                    if (isServicePlayingPlaylist())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isServicePlayingPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeat = getRepeatMode();
                    switch (repeat)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /** Receiver for handling broadcast intents from AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this screen's list, so another
            // list's playback leaves these views alone.
            if (isServicePlayingPlaylist())
            {
                if ("com.calvotia.rezpectordev.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.calvotia.rezpectordev.extra.STATE");
                    intent.getIntExtra("com.calvotia.rezpectordev.extra.PLAYER_TYPE", 0);
                    // Stopped resets bar, time and title; Paused starts the blink; Playing
                    // resyncs, which also restarts the progress loop; Preparing shows the new
                    // title and resets the time.
                    switch (AudioService.PlaybackState.valueOf(stateName))
                    {
                        case Stopped:
                            if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) blinkTimer.start();
                            break;
                        case Playing:
                            syncServiceState();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                    }
                    // The list redraws after any state change so row states follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.calvotia.rezpectordev.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.calvotia.rezpectordev.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }
                else if ("com.calvotia.rezpectordev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String title;
                    title = intent.getStringExtra("com.calvotia.rezpectordev.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the "no track" string; while stopped, a real title is
                    // replaced by an empty one.
                    if (title == null || title.length() == 0) title = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) title = "";
                    setTrackTitle(title);
                }
                else if ("com.calvotia.rezpectordev.broadcast.TRACK_CHANGED".equals(action))
                {

                }
                else if ("com.calvotia.rezpectordev.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.calvotia.rezpectordev.extra.ERROR_MESSAGE");
                    // A service error message takes the title's place.
                    if (errorMessage != null) setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded and expanded lists are handled alike: the manager's list replaces the local
            // one, keeps the stored modes, is synced to the service, shown and reflected in the
            // indicators. serviceIsPlayingSameList is computed before the swap, from the old list,
            // so a service with no list or the old one then receives the new list.
            if ("com.calvotia.rezpectordev.Audio142468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean serviceIsPlayingSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist servicePlaylist = Audio142468_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null)
                {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateListAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a loaded list is saved again here, after its modes are set.
                    savePlaylist();
                    if (serviceIsPlayingSameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    syncServiceState();

                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) if (blinkTimer != null) blinkTimer.start();
                }
            }
            else if ("com.calvotia.rezpectordev.Audio142468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or unreadable saved list makes the manager expand it afresh.
                expandPlaylist();
            }
            else if ("com.calvotia.rezpectordev.Audio142468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceIsPlayingSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist servicePlaylist = Audio142468_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null)
                {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateListAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceIsPlayingSameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner started by expandPlaylist ends here whether or not a list came back.
                hideProgress();
            }
            else if ("com.calvotia.rezpectordev.Audio142468.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.calvotia.rezpectordev.Audio142468.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.calvotia.rezpectordev.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // Only ERROR_EXPANDING has handling: it ends the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /** DOWNLOADED or ALREADY_IN_CACHE: a download asked with autoplay plays its track. */
        @Override
        public void onReceive (Context context, Intent intent) {
            if (intent.getBooleanExtra("com.calvotia.rezpectordev.extra.AUTOPLAY", false) && playlist != null)
            {
                // A URI not in the list gives a negative index and plays nothing.
                int index = playlist.indexOfUri(intent.getStringExtra("com.calvotia.rezpectordev.extra.FROM_URI"));
                if (index >= 0) playTrackAt(index);
            }
        }

    }

    /**
     * Runs on a worker thread and reads the activity's fields from there. For each track it clears
     * a downloaded flag when caching is off or the file is gone, starts queued downloads when
     * auto-download is on, resets stale PLAYING or STREAMING marks to STOPPED, and mirrors the
     * service's state onto the current track. It returns whether anything changed.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute; every step dereferences it.
         */
        Audio142468 activity;

        @Override
        protected Object doInBackground (Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null)
                {
                    boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // track so no row matches it.
                    AudioItem currentTrack = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean currentTrackIsThis = item.matches(currentTrack);
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded flag stays only while caching is enabled and the
                                // file is on disk.
                                if (cacheItem.downloaded && (!cacheEnabled || !activity.isCachedFileOnDisk(uri)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                {
                                    // A row still marked as playing or streaming is stopped unless
                                    // it is the service's current track in this list.
                                    if (!isPlayingPlaylist || !currentTrackIsThis)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused.
                            if (isPlayingPlaylist && currentTrackIsThis)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getCacheItem(uri).downloaded && (!cacheEnabled || !activity.isCachedFileOnDisk(uri)))
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }
            return changed;
        }

        @Override
        protected void onPostExecute (Object result) {
            // Runs on the UI thread; a change redraws the list unless the task was cancelled.
            boolean newChange = (Boolean) result;
            if (!isCancelled() && newChange && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled () {
        }
    }


}
