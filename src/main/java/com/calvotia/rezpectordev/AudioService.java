/*
 * Runs audio playback as a service around one reused MediaPlayer. Screens send intents that
 * onStartCommand routes to the play, pause, stop, skip, rewind and URL handlers, and bound screens
 * call the getters directly. Each track goes through load(), which resets the player, broadcasts
 * Preparing and prepares asynchronously. onPrepared then seeks to startPosition, marks Playing,
 * posts the foreground notification and starts the player with audio focus. Every state change
 * passes through setPlaybackState, so the broadcast, the playlist's playerState and the getters
 * agree. Completion moves the playlist on or stops, and player errors stop and broadcast an error
 * text.
 */
package com.calvotia.rezpectordev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The playback service that every audio screen binds. It plays the tracks of the Playlist it is
 * handed (assets under the playlist's folder, files and http addresses) with a MediaPlayer, takes
 * the screens' commands as intents and tells them of each change by broadcast, with its getters
 * already showing the new state. SoundboardService extends it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
    /**
     * Preparing lasts from load() until onPrepared or fail(). Only Playing and Paused count as
     * having a track, so duration and position are read from the player only in those two states.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Written by the focus listener, requestFocus() and onStopped(); it stays NoFocus until a
     * track first starts.
     */
    enum FocusState {
        NoFocus,
        Focused
    }

    /**
     * What the loaded track allows: a live stream can't seek.
     */
    interface PlaybackControl
    {
        /**
         * The only capability; the control built in onCreate checks only the track, whichever
         * capability is asked.
         */
        enum Capability {
            SEEK_TO
        }

        boolean supports(Capability capability);

        void seekTo(int position);
    }

    /**
     * Asks the system for audio focus and follows its changes: a passing loss pauses the track and
     * the gain that ends it resumes it, unless setAutoPlay(false) came in between; a lasting loss
     * pauses it for good.
     */
    class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener
    {
        /**
         * Fetched from the enclosing service when the manager is built, which onCreate does once
         * the service has its context.
         */
        private final AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        /**
         * Asks for lasting focus on the given stream, with this object as the listener. It returns
         * true only when focus is granted at once.
         */
        boolean requestFocus(int streamType)
        {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus()
        {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange)
        {
            // Example: a call arrives while Playing and AUDIOFOCUS_LOSS_TRANSIENT comes in, so the
            // track pauses and autoPlay becomes true. The later AUDIOFOCUS_GAIN finds Paused and
            // resumes once, clearing autoPlay, so a further gain does nothing.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            {
                focusState = FocusState.Focused;
                if (autoPlay && (playbackState == PlaybackState.Paused))
                {
                    autoPlay = false;
                    resume();
                }
            }
            else
            {
                focusState = FocusState.NoFocus;
                // Read before pausing, because pauseIfPlaying moves the state to Paused.
                boolean playing = (playbackState == PlaybackState.Playing);
                pauseIfPlaying();
                // A permanent AUDIOFOCUS_LOSS, or any loss while not playing, clears autoPlay, so
                // no later gain restarts the track.
                autoPlay = playing && (focusChange != AudioManager.AUDIOFOCUS_LOSS);
            }
        }
    }

    /**
     * Actions that onStartCommand accepts. START matches none of its branches and only brings the
     * service up.
     */
    public static final String ACTION_START = "com.calvotia.rezpectordev.audio.action.START";
    public static final String ACTION_PLAY = "com.calvotia.rezpectordev.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.calvotia.rezpectordev.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.calvotia.rezpectordev.audio.action.STOP";
    public static final String ACTION_NEXT = "com.calvotia.rezpectordev.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.calvotia.rezpectordev.audio.action.PREVIOUS";
    /** Plays the http address in the intent's data, outside the playlist. */
    public static final String ACTION_URL = "com.calvotia.rezpectordev.audio.action.URL";
    public static final String ACTION_PAUSE_IF_PLAYING = "com.calvotia.rezpectordev.audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = "com.calvotia.rezpectordev.audio.action.PLAY_IF_PAUSED";

    /**
     * TRACK_INDEX is read from PLAY intents. Every other extra rides on one broadcast: STATE,
     * PLAYER_TYPE and CURRENT_ITEM on STATE_CHANGED, SEEK_POSITION on POSITION_CHANGED, and
     * NOW_PLAYING_TEXT and ERROR_MESSAGE on their own broadcasts.
     */
    public static final String EXTRA_TRACK_INDEX = "com.calvotia.rezpectordev.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.calvotia.rezpectordev.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.calvotia.rezpectordev.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.calvotia.rezpectordev.extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = "com.calvotia.rezpectordev.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.calvotia.rezpectordev.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.calvotia.rezpectordev.extra.ERROR_MESSAGE";

    /**
     * All of these go out through send(), so each carries CATEGORY_DEFAULT; TRACK_CHANGED carries
     * no extras.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.calvotia.rezpectordev.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.calvotia.rezpectordev.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.calvotia.rezpectordev.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.calvotia.rezpectordev.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.calvotia.rezpectordev.broadcast.ERROR";

    /**
     * One fixed id, so every startForeground call replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL = "playback";

    /** Where the next track that loads starts, in milliseconds. */
    public int startPosition;

    /**
     * Mirrored into playlist.playerState by setPlaybackState. Change it only through that method,
     * so the broadcasts stay in step.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusManager audioFocusManager;
    PlaybackControl playbackControl;

    /**
     * Created once in onCreate and reused for every track. reset() returns it to idle before each
     * new track and on stop, and release() in onDestroy ends it.
     */
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * The item last loaded. It is kept after a stop, so fail() can still put its title in the
     * error text; check hasTrack() to know whether it is actually loaded.
     */
    private AudioItem currentItem;
    private String nowPlayingText;
    /**
     * Read only when no playlist is set; once there is one, the playlist's own mode wins.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Set when a passing focus loss paused a playing track; the next focus gain consumes it.
     */
    private boolean autoPlay;

    @Override
    public void onCreate()
    {
        super.onCreate();
        nowPlayingText = getString(R.string.no_track);
        audioFocusManager = new AudioFocusManager();
        player = new MediaPlayer();
        // Matches the stream type asked for in requestFocus().
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps a partial wake lock while playing, so the CPU goes on decoding with the screen
        // off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // All four player events come back to this service's overrides further down.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        playbackControl = new PlaybackControl()
        {
            @Override
            public boolean supports(Capability capability)
            {
                // Seeking is allowed only once the track is prepared and when it isn't a live
                // stream.
                return hasTrack() && !currentItem.type.isLiveStream();
            }

            @Override
            public void seekTo(int position)
            {
                player.seekTo(position);
            }
        };
    }

    @Override
    public void onDestroy()
    {
        // The player is released only here, so nothing may touch it after the service is
        // destroyed.
        player.release();
        stopForeground(true);
        audioFocusManager.abandonFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Whatever the action (START, or PLAY from a screen not bound yet), the screen gets this
        // instance.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Unknown actions, START among them, fall through every branch and do nothing.
        if (intent != null)
        {
            String intentAction = intent.getAction();
            if (ACTION_PLAY.equals(intentAction))
                play(intent);
            else if (ACTION_PAUSE.equals(intentAction))
                pause(true);
            else if (ACTION_NEXT.equals(intentAction))
                skip();
            else if (ACTION_STOP.equals(intentAction))
                stop();
            else if (ACTION_PREVIOUS.equals(intentAction))
                rewind();
            else if (ACTION_URL.equals(intentAction))
                playUrl(intent);
            else if (ACTION_PAUSE_IF_PLAYING.equals(intentAction))
                pauseIfPlaying();
            else if (ACTION_PLAY_IF_PAUSED.equals(intentAction))
                playIfPaused(intent);
        }
        // Not sticky: if the system kills the service, it isn't recreated until a new intent
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Action names that screens use to build control intents. They are overridable, so a subclass
     * can point the buttons at other actions.
     */
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getSkipAction()
    {
        return ACTION_NEXT;
    }

    public String getRewindAction()
    {
        return ACTION_PREVIOUS;
    }

    /** The screens' name for the skip action. */
    public String getNextAction()
    {
        return getSkipAction();
    }

    /** The screens' name for the rewind action. */
    public String getPreviousAction()
    {
        return getRewindAction();
    }

    /** The PLAYER_TYPE of the state broadcasts: 0 here, 1 for the soundboard. */
    int getPlaybackType()
    {
        return 0;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * The list that the next PLAY's TRACK_INDEX refers to; the service keeps this very object.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getState()
    {
        return playbackState;
    }

    public boolean isPlaying()
    {
        return (playbackState == PlaybackState.Playing);
    }

    public boolean isPaused()
    {
        return (playbackState == PlaybackState.Paused);
    }

    public boolean isStopped()
    {
        return (playbackState == PlaybackState.Stopped);
    }

    /** A track is loaded, so its duration and position are known. */
    public boolean hasTrack()
    {
        return (playbackState == PlaybackState.Playing) || (playbackState == PlaybackState.Paused);
    }

    /** The track comes from the network. */
    public boolean isStreaming()
    {
        return (currentItem != null) && !isStopped() && currentItem.type.isRemote();
    }

    /** In milliseconds; -1 with no track loaded. */
    public int getDuration()
    {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** In milliseconds; -1 with no track loaded. */
    public int getPosition()
    {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** A POSITION_CHANGED broadcast follows when the seek is done. */
    public void seekTo(int position)
    {
        if ((playbackControl != null) && playbackControl.supports(PlaybackControl.Capability.SEEK_TO))
            playbackControl.seekTo(position);
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    String getCurrentTitle()
    {
        if (currentItem == null)
            return "";
        return TextUtils.isEmpty(currentItem.title) ? getString(R.string.track_has_no_title) : currentItem.title;
    }

    /** The repeat mode that next and previous follow: the playlist's own. */
    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    /** The repeat mode applied when the track moves on, as a Playlist.RepeatMode ordinal. */
    int getRepeatModeOrdinal()
    {
        return getRepeatMode().ordinal();
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether a track paused by a passing loss of audio focus resumes when the focus returns. */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    /**
     * Plays the playlist's track at TRACK_INDEX (its current track without one, its first when
     * that is no track). The track already loaded resumes where it is instead of loading again.
     */
    void play(Intent intent)
    {
        if (playlist == null)
            return;
        // Without the extra, the playlist's current index is reused. The index is stored before it
        // is checked, so an invalid one is replaced by whatever next(MANUAL) selects.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        playlist.setCurrentIndex(index);
        if (!playlist.isValidIndex(index))
            playlist.next(Playlist.AdvanceReason.MANUAL);
        AudioItem item = playlist.getCurrentItem();
        if (item == null)
            return;
        // The same item already Playing or Paused keeps its position through resume(). An item
        // that is Preparing or stopped loads afresh.
        if (hasTrack() && AudioItem.areSame(item, currentItem))
            resume();
        else
            load(item);
    }

    /** Plays the http address in the intent's data. */
    void playUrl(Intent intent)
    {
        String url = intent.getDataString();
        // The new item isn't added to the playlist, so skip and rewind still move within the
        // playlist.
        if (url != null)
            load(new AudioItem(url, url, null, AudioItem.Type.URL));
    }

    void playIfPaused(Intent intent)
    {
        if (playbackState == PlaybackState.Paused)
            play(intent);
    }

    /**
     * Pauses a playing track; with toggle, a paused one resumes.
     */
    void pause(boolean toggle)
    {
        // The player pauses before the state broadcast, so a screen reading getPosition() on that
        // broadcast sees the paused position; onPaused then drops the notification.
        if (playbackState == PlaybackState.Playing)
        {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            onPaused();
        }
        else if (toggle && (playbackState == PlaybackState.Paused))
            resume();
    }

    void pauseIfPlaying()
    {
        if (playbackState == PlaybackState.Playing)
            pause(false);
    }

    void stop()
    {
        // Already stopped: nothing is reset or broadcast, so repeated STOP intents change nothing.
        if (playbackState == PlaybackState.Stopped)
            return;
        // The player is reset before the state goes to Stopped.
        player.reset();
        onReset();
        setPlaybackState(PlaybackState.Stopped);
        onStopped();
    }

    /** The next track of the playlist, as its repeat and shuffle modes say. */
    void skip()
    {
        advance(Playlist.AdvanceReason.MANUAL);
    }

    /** The previous track of the playlist, as its repeat and shuffle modes say. */
    void rewind()
    {
        if (playlist == null)
            return;
        playlist.repeatMode = Playlist.RepeatMode.values()[getRepeatModeOrdinal()];
        // previous() returning false leaves the current track playing untouched.
        if (playlist.previous())
            load(playlist.getCurrentItem());
    }

    private boolean advance(Playlist.AdvanceReason reason)
    {
        if (playlist == null)
            return false;
        playlist.repeatMode = Playlist.RepeatMode.values()[getRepeatModeOrdinal()];
        // False when the playlist has no next track under its modes; after a completion,
        // onCompletion then stops.
        if (!playlist.next(reason))
            return false;
        load(playlist.getCurrentItem());
        return true;
    }

    /**
     * Loads the item into the player: Preparing and the new now-playing text go out, and
     * onPrepared follows, or onError.
     */
    private void load(AudioItem item)
    {
        // Reset first: MediaPlayer accepts a data source only when idle, and this also drops any
        // track still preparing.
        player.reset();
        onReset();
        currentItem = item;
        // The title of the new item, or the no-title text when it has none.
        nowPlayingText = getCurrentTitle();
        // Preparing goes out before the source is set, so screens show loading even if the source
        // fails and fail() follows at once.
        setPlaybackState(PlaybackState.Preparing);
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        send(intent);
        try
        {
            if (item.isAsset())
            {
                String folder = (playlist != null) ? playlist.folder : null;
                // Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3". An empty or
                // missing folder opens "a.mp3" from the asset root.
                AssetFileDescriptor descriptor = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                try
                {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
                finally
                {
                    // Closed even when setDataSource throws; that exception still reaches the
                    // catch below.
                    descriptor.close();
                }
            }
            else
                player.setDataSource(item.uri);
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e)
        {
            // Any failure to set the source ends in fail(), which names this new item in the error
            // text.
            e.printStackTrace();
            fail();
        }
    }

    /** The track can't play: the service stops and reports it. */
    private void fail()
    {
        // Unlike stop(), this resets and broadcasts Stopped even when already stopped, so an error
        // during preparation still clears the screens.
        player.reset();
        onReset();
        setPlaybackState(PlaybackState.Stopped);
        onStopped();
        onMessage(getString(R.string.audio_error_cannot_play, getCurrentTitle()));
    }

    /** A loaded track goes on playing; a finished one starts again. */
    private void resume()
    {
        // From Playing, no state broadcast or notification update happens; the player is just
        // started again.
        if (playbackState == PlaybackState.Paused)
        {
            // The state is set before the notification, so the notification is built as ongoing.
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        }
        startPlayer();
    }

    void startPlayer()
    {
        // Focus is asked for on every start, but start() runs whether or not it was granted.
        requestFocus();
        player.start();
    }

    void requestFocus()
    {
        if ((audioFocusManager != null) && audioFocusManager.requestFocus(AudioManager.STREAM_MUSIC))
            focusState = FocusState.Focused;
    }

    /**
     * Sets the state and broadcasts it with the player type and the current item.
     */
    void setPlaybackState(PlaybackState state)
    {
        playbackState = state;
        if (playlist != null)
            playlist.playerState = state;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getPlaybackType());
        // currentItem is null until the first load and stays set after a stop.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        send(intent);
    }

    /**
     * Shows the text in the service's notification and keeps the service in the foreground; the
     * notification can be swiped away unless the track is playing. A tap opens the playlist's screen.
     */
    void updateNotification(String text)
    {
        // Channels exist only from API 26 on; creating one again with an existing id does not
        // duplicate it.
        if (Build.VERSION.SDK_INT >= 26)
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        // The notification is ongoing only while Playing, which is why callers set the state
        // before updating it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.button_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(playbackState == PlaybackState.Playing);
        // A tap opens the activity class named by the playlist; without that name, the
        // notification opens nothing.
        if ((playlist != null) && (playlist.ownerClassName != null))
            builder.setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent().setClassName(this, playlist.ownerClassName),
                    (Build.VERSION.SDK_INT >= 23) ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification notification = builder.build();
        // Each call replaces the same notification under NOTIFICATION_ID and keeps the service in
        // the foreground.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        // Example: a startPosition of 30000 seeks to 30 s before start(). It is then cleared, so
        // later tracks begin at 0. The seek also triggers onSeekComplete and a POSITION_CHANGED
        // broadcast.
        if (startPosition > 0)
            player.seekTo(startPosition);
        startPosition = 0;
        // Playing is set first, so the notification is ongoing and screens that react to
        // TRACK_CHANGED get a real duration from getDuration().
        setPlaybackState(PlaybackState.Playing);
        onTrackLoaded(getCurrentTitle(), player.getDuration());
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer player)
    {
        onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra)
    {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and move the playlist on.
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer player)
    {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // Fires for seeks made through seekTo() and for the startPosition seek in onPrepared.
        intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
        send(intent);
    }

    /** A track finished: the playlist moves on as its repeat mode says, or playback stops. */
    protected void onCompletion()
    {
        // With no next track, stop() resets the player and drops the focus and the notification.
        if (!advance(Playlist.AdvanceReason.COMPLETED))
            stop();
    }

    /** An error text for the screens' title line. */
    protected void onMessage(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    protected void onTrackLoaded(String trackTitle, long length)
    {
        // Only a bare TRACK_CHANGED goes out; screens read the title and duration from the
        // getters, which are already updated.
        send(new Intent(BROADCAST_TRACK_CHANGED));
    }

    /** Only a playing track shows the notification. */
    protected void onPaused()
    {
        // Passing true removes the notification along with the foreground status.
        stopForeground(true);
    }

    protected void onStopped()
    {
        stopForeground(true);
        // focusState turns NoFocus only when the system accepts the abandon.
        if ((audioFocusManager != null) && audioFocusManager.abandonFocus())
            focusState = FocusState.NoFocus;
    }

    /** Called after the player was reset, before a new track loads or as playback stops. */
    protected void onReset()
    {
    }

    private void send(Intent intent)
    {
        // A receiver registered with a filter must list CATEGORY_DEFAULT too, since a broadcast
        // matches only filters that hold all of its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
