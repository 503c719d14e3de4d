/*
 * Drives AudioService and SoundboardService under Robolectric the way a screen does: it binds,
 * sends start intents and turns every broadcast the service sends into one short string.
 * registerTracks gives the shadow media player durations for two assets and a stream, and an
 * IOException for a missing URL, then builds a four-track playlist from them. bind must run before
 * send, play or titles, because it sets controller and service and hands the service its playlist.
 * Each helper ends by idling the main looper and draining heard, so each assertion sees only the
 * events since the previous call.
 */
package com.calvotia.rezpectordev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Only the data sources of these URLs are registered below, so the shadow player answers them
     * without any network request.
     */
    static final String STREAM = ShoutcastServer.url("/track.mp3");
    static final String MISSING = ShoutcastServer.url("/missing.mp3");

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver that bind registers and emptied by heard(); the first word of each
     * entry is the state or the event kind.
     */
    final List<String> heard = new ArrayList<>();
    ServiceController<? extends AudioService> controller;
    AudioService service;
    Playlist playlist;
    /**
     * Incremented before each startCommand, so every delivered start has a new id, starting at 1.
     */
    int startId;

    @Before
    public void registerTracks() throws IOException
    {
        // A file descriptor's data source is named by its offset, so the asset opened here and the
        // one the service opens are the same source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Durations are in milliseconds; the 2000 set here comes back as the duration in the
        // "Playing true 2000 true 0" entries.
        registerAsset("audio/beep.wav", 2000);
        registerAsset("audio/chime.wav", 1500);
        // MediaInfo takes a duration and a preparation delay, so the stream lasts 3000 ms and
        // prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Preparing this source fails, which the first test expects to see as a Stopped state
        // followed by an error broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MISSING), new IOException("404"));

        // The order of the adds gives the indices the tests use: 0 Beep, 1 Stream, 2 Missing, 3
        // Chime; asset names are relative to the "audio" folder.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "list";
        builder.folder = "audio";
        builder.ownerClassName = HomeActivity.class.getName();
        builder.add("beep.wav", "Beep", "", "asset");
        builder.add(STREAM, "Stream", "", "url");
        builder.add(MISSING, "Missing", "", "url");
        builder.add("chime.wav", "Chime", "", "asset");
        playlist = builder.build();
    }

    void registerAsset(String path, int duration) throws IOException
    {
        // Opening the asset here yields the same start offset the service gets when it opens it,
        // and the transform above turns that offset into the lookup key.
        AssetFileDescriptor descriptor = app.getAssets().openFd(path);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor.getFileDescriptor(),
                descriptor.getStartOffset(), descriptor.getLength()), new ShadowMediaPlayer.MediaInfo(duration, 0));
        // Only the offset-based name serves as the key, so the descriptor can be closed once its
        // info is registered.
        descriptor.close();
    }

    /** Binds the service as a screen's onStart does, and listens to it as the screens do. */
    <S extends AudioService> void bind(Class<S> serviceClass)
    {
        Intent intent = new Intent("com.calvotia.rezpectordev.audio.action.START", null, app, serviceClass);
        // The Playing entries end with the PLAYER_TYPE extra from the service's broadcast; the
        // tests expect 0 from AudioService and 1 from SoundboardService.
        intent.putExtra("com.calvotia.rezpectordev.extra.PLAYER_TYPE", 0);
        // create() runs only onCreate; the service's own binder is then given to the shadow
        // application, so bindService hands that binder to the connection below.
        ServiceController<S> created = Robolectric.buildService(serviceClass, intent).create();
        controller = created;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                created.get().onBind(intent));
        app.bindService(intent, new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                // serviceRef points back to the created service; the receiver and every test call
                // this instance.
                service = (AudioService)((LocalBinder)binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        }, Context.BIND_AUTO_CREATE);

        // The filter covers the five broadcast actions the receiver handles; each gets the default
        // category.
        IntentFilter filter = new IntentFilter("com.calvotia.rezpectordev.broadcast.STATE_CHANGED");
        filter.addAction("com.calvotia.rezpectordev.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.calvotia.rezpectordev.broadcast.POSITION_CHANGED");
        filter.addAction("com.calvotia.rezpectordev.broadcast.TRACK_CHANGED");
        filter.addAction("com.calvotia.rezpectordev.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Each broadcast becomes one string; for example, Beep starting gives "Playing
                // true 2000 true 0" (hasTrack, duration, isPlaying, player type), while other
                // states give the broadcast state, the service's own state and the item's title,
                // as in "Paused Paused Beep".
                String action = intent.getAction();
                String state = intent.getStringExtra("com.calvotia.rezpectordev.extra.STATE");
                // What a screen reads from the service as each broadcast arrives.
                if (action.endsWith("STATE_CHANGED") && state.equals("Preparing"))
                    heard.add(state + " " + service.getNowPlayingText());
                else if (action.endsWith("STATE_CHANGED") && state.equals("Playing"))
                    heard.add(state + " " + service.hasTrack() + " " + service.getDuration() + " " + service.isPlaying()
                            + " " + intent.getIntExtra("com.calvotia.rezpectordev.extra.PLAYER_TYPE", -1));
                else if (action.endsWith("STATE_CHANGED"))
                    heard.add(state + " " + service.getState() + " "
                            + ((AudioItem)intent.getParcelableExtra("com.calvotia.rezpectordev.extra.CURRENT_ITEM")).title);
                else if (action.endsWith("POSITION_CHANGED"))
                    heard.add("position " + intent.getIntExtra("com.calvotia.rezpectordev.extra.SEEK_POSITION", 0));
                else if (action.endsWith("NOW_PLAYING_TEXT_CHANGED"))
                    heard.add("text " + intent.getStringExtra("com.calvotia.rezpectordev.extra.NOW_PLAYING_TEXT"));
                else if (action.endsWith("ERROR"))
                    heard.add("error " + intent.getStringExtra("com.calvotia.rezpectordev.extra.ERROR_MESSAGE"));
                else
                    heard.add("track changed");
            }
        }, filter);
        // Idling delivers the connection callback, so service is set before setPlaylist is called
        // on it.
        shadowOf(Looper.getMainLooper()).idle();
        service.setPlaylist(playlist);
        // Robolectric counts the bind intent as started too; a bind starts nothing.
        shadowOf(app).clearStartedServices();
    }

    /** Starts the service with the intent as a screen does; returns what was heard since the last call. */
    List<String> send(Intent intent)
    {
        // startService only records the intent on the shadow application; the controller takes
        // that recorded intent and runs onStartCommand with it and a new id.
        app.startService(intent);
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        return heard();
    }

    List<String> send(String action)
    {
        // Addressing the intent to the bound service's own class lets the same helper drive both
        // AudioService and SoundboardService.
        return send(new Intent(action, null, app, service.getClass()));
    }

    List<String> play(int index)
    {
        // Both settings are reset before every play, so each play begins from the same start
        // position and auto-play setting; an index of -1 is also passed through unchanged.
        service.startPosition = 0;
        service.setAutoPlay(false);
        return send(new Intent(service.getPlayAction(), null, app, service.getClass())
                .putExtra("com.calvotia.rezpectordev.extra.TRACK_INDEX", index));
    }

    List<String> heard()
    {
        // Queued broadcasts run only when the looper idles, so the copy is taken after idling.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> copy = new ArrayList<>(heard);
        heard.clear();
        return copy;
    }

    @Test
    public void playsPausesSeeksAndStopsAsAScreenDrivesIt()
    {
        bind(AudioService.class);
        // A fresh load reports Preparing, the now-playing text, Playing with Beep's 2000 ms
        // duration, then a track change.
        assertEquals(Arrays.asList("Preparing Beep", "text Beep", "Playing true 2000 true 0", "track changed"), play(0));
        assertEquals("Beep (playing)", shadowOf(shadowOf(controller.get()).getLastForegroundNotification())
                .getContentText().toString());
        // Playing has asked for audio focus; the listener of this same request is used for the
        // focus checks below.
        assertNotNull(shadowOf((AudioManager)app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());

        // After half a second of playback, seeking to 1200 ms sends a single POSITION_CHANGED
        // carrying 1200.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        service.seekTo(1200);
        assertEquals(Arrays.asList("position 1200"), heard());
        assertEquals(Arrays.asList("Paused Paused Beep"), send(service.getPauseAction()));
        // Pausing also takes the service out of the foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // The loaded track resumes where it was, without loading again.
        assertEquals(Arrays.asList("Playing true 2000 true 0"), play(0));
        // The position of 1200 confirms the paused track resumed rather than reloading from 0.
        assertEquals(1200, service.getPosition());

        // Next from index 0 loads the Stream at index 1, whose registered duration is 3000.
        assertEquals(Arrays.asList("Preparing Stream", "text Stream", "Playing true 3000 true 0", "track changed"),
                send(service.getNextAction()));
        assertTrue(service.isStreaming());
        assertEquals(Arrays.asList("Stopped Stopped Stream"), send(service.getStopAction()));
        // A stopped service reports a position of -1.
        assertEquals(-1, service.getPosition());

        // A track that can't be had ends in an error with its title, the service stopped.
        assertEquals(Arrays.asList("Preparing Missing", "text Missing", "Stopped Stopped Missing",
                "error Unable to play Missing"), play(2));

        // A passing loss of focus pauses the track and its end resumes it, unless a screen turned
        // auto-play off in between; a lasting loss pauses it for good.
        play(0);
        // The focus changes below call the recorded listener directly, in place of the system.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager)app.getSystemService(
                Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(Arrays.asList("Paused Paused Beep"), heard());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Arrays.asList("Playing true 2000 true 0"), heard());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // With auto-play turned off between the loss and the gain, the gain leaves the track
        // paused.
        service.setAutoPlay(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        play(0);
        // A lasting loss followed by a gain still leaves it paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
    }

    /** The titles of the tracks that the intents load, or "-" for one that loads none. */
    String titles(String... actions)
    {
        // Each loading action's first event is "Preparing <title>", so the second word is the
        // title; an action that loads nothing yields an empty list and is recorded as "-".
        StringBuilder titles = new StringBuilder();
        for (String action : actions)
        {
            List<String> events = send(action);
            titles.append(events.isEmpty() ? "-" : events.get(0).split(" ")[1]).append(' ');
        }
        return titles.toString().trim();
    }

    @Test
    public void nextPreviousAndAFinishedTrackFollowTheRepeatAndShuffleModes()
    {
        bind(AudioService.class);
        String next = service.getNextAction();
        String previous = service.getPreviousAction();
        play(0);
        // With repeat off, previous from the first track and next past the last track load
        // nothing; Missing still counts because it reports Preparing before it fails.
        assertEquals("- Stream Missing Chime -", titles(previous, next, next, next, next));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // setRepeatMode writes through to the playlist's own repeatMode.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        play(3);
        // From Chime at index 3, next wraps round to Beep, then previous wraps back to Chime and
        // moves on to Missing.
        assertEquals("Beep Chime Missing", titles(next, previous, previous));

        // ONE_TRACK holds a finished track, not a request for the next one.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(0);
        // Under ONE_TRACK a next request still moves on to Stream.
        assertEquals("Stream", titles(next));
        // Stream's 3000 ms plus a 100 ms margin runs it to its end, and the same track prepares
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("Preparing Stream", heard().get(0));

        // A finished track moves on; after the last one playback stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(0);
        // Beep's 2000 ms end loads the next track, Stream.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("Preparing Stream", heard().get(0));
        play(3);
        // Chime is the last track, so its 1500 ms end stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(Arrays.asList("Stopped Stopped Chime"), heard());

        // Shuffled, the list's play order is followed: each track once, then round again.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // With -1 the service picks the first track; the test reads whatever it picked back from
        // getCurrentItem.
        play(-1);
        String first = service.getCurrentItem().title;
        String order = first + " " + titles(next, next, next, next);
        // The order holds five titles; with the last equal to the first, four distinct ones means
        // each track played exactly once before the round began again.
        assertEquals(4, new HashSet<>(Arrays.asList(order.split(" "))).size());
        assertTrue(order.endsWith(" " + first));
    }

    @Test
    public void soundboardServiceAnswersEachOfItsActions()
    {
        bind(SoundboardService.class);
        String action = "com.calvotia.rezpectordev.soundboard.action.";
        // SoundboardService reports player type 1 and, unlike AudioService, sends no track-changed
        // broadcast.
        assertEquals(Arrays.asList("Preparing Beep", "text Beep", "Playing true 2000 true 1"), play(0));
        assertEquals(Arrays.asList("Paused Paused Beep"), send(action + "PAUSE"));
        // PAUSE toggles, so a second one resumes the track.
        assertEquals(Arrays.asList("Playing true 2000 true 1"), send(action + "PAUSE"));
        assertEquals(Arrays.asList("Paused Paused Beep"), send(action + "PAUSE_IF_PLAYING"));
        // While paused, PAUSE_IF_PLAYING does nothing and nothing is broadcast; PLAY_IF_PAUSED
        // below behaves the same way while playing.
        assertEquals(Arrays.asList(), send(action + "PAUSE_IF_PLAYING"));
        assertEquals(Arrays.asList("Playing true 2000 true 1"), send(action + "PLAY_IF_PAUSED"));
        assertEquals(Arrays.asList(), send(action + "PLAY_IF_PAUSED"));

        // PLAY while playing starts the track over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Playing the current track again only seeks it back to 0 and does not load it again.
        assertEquals(Arrays.asList("position 0"), play(0));

        assertEquals("Preparing Stream", send(action + "SKIP").get(0));
        // Its repeat mode is ALL_TRACKS: back from the first track is the last one.
        assertEquals("Preparing Beep", send(action + "REWIND").get(0));
        assertEquals("Preparing Chime", send(action + "REWIND").get(0));
        // The URL action carries the stream as the intent's data, and the URL itself becomes the
        // item's title.
        assertEquals("Preparing " + STREAM, send(new Intent(action + "URL", Uri.parse(STREAM), app,
                SoundboardService.class)).get(0));
        assertEquals(Arrays.asList("Stopped Stopped " + STREAM), send(action + "STOP"));
        // A null intent is answered with START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(null, 0, 0));
    }
}
