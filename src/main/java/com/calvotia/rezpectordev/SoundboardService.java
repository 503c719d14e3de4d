/*
 * Runs the soundboard's audio playback as a service on top of AudioService, filling in its hooks
 * with fixed soundboard values. onStartCommand maps each incoming intent action to a playback
 * call. Play, pause, stop, skip and rewind match the strings the action getters return; URL,
 * pause-if-playing and play-if-paused are recognised only here. A play request that arrives while
 * already playing first seeks back to zero when the control allows it. Every track repeats in
 * order, and the event hooks for messages, completion, pause, stop and reset do nothing.
 */
package com.calvotia.rezpectordev;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    @Override
    public IBinder onBind(Intent intent)
    {
        // Hands clients a binder wrapping this service so they can call it directly.
        return new LocalBinder<SoundboardService>(this);
    }

    @Override
    final int getPlaybackType()
    {
        return 1;
    }

    @Override
    final int getRepeatModeOrdinal()
    {
        // Every track repeats, so playback wraps from the last sound back to the first.
        return Playlist.RepeatMode.ALL_TRACKS.ordinal();
    }

    @Override
    protected final void onMessage(String message)
    {
    }

    @Override
    protected final void onTrackLoaded(String trackTitle, long length)
    {
    }

    /**
     * Each action string must match its branch in onStartCommand, or intents built from these
     * getters would be ignored.
     */
    @Override
    public final String getPlayAction()
    {
        return "com.calvotia.rezpectordev.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.calvotia.rezpectordev.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.calvotia.rezpectordev.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.calvotia.rezpectordev.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.calvotia.rezpectordev.soundboard.action.REWIND";
    }

    @Override
    protected final void onCompletion()
    {
    }

    @Override
    final void requestFocus()
    {
        // Asks for music-stream focus only when not already focused and a manager exists; if the
        // request is refused, focusState keeps its old value.
        if (focusState != FocusState.Focused
                && audioFocusManager != null && audioFocusManager.requestFocus(AudioManager.STREAM_MUSIC))
            focusState = FocusState.Focused;
    }

    @Override
    protected final void onPaused()
    {
    }

    @Override
    protected final void onStopped()
    {
    }

    @Override
    protected final void onReset()
    {
    }

    @Override
    final void play(Intent intent)
    {

        // A play request while already playing rewinds the current sound to zero before the base
        // play runs, when the control supports seeking.
        if (playbackState == PlaybackState.Playing && playbackControl != null
                && playbackControl.supports(PlaybackControl.Capability.SEEK_TO))
            playbackControl.seekTo(0);
        super.play(intent);
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        // For a title "Horn" the notification reads "Horn (" plus the playing text plus ")"; it is
        // updated before the player starts.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" +
                getString(R.string.audio_notification_playing) + ")");

        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent is ignored, and so is any action not listed below.
        if (intent != null)
        {
            String intentAction = intent.getAction();
            if ("com.calvotia.rezpectordev.soundboard.action.PLAY".equals(intentAction))
                play(intent);
            else if ("com.calvotia.rezpectordev.soundboard.action.PAUSE".equals(intentAction))
                pause(true);
            else if ("com.calvotia.rezpectordev.soundboard.action.SKIP".equals(intentAction))
                skip();
            else if ("com.calvotia.rezpectordev.soundboard.action.STOP".equals(intentAction))
                stop();
            else if ("com.calvotia.rezpectordev.soundboard.action.REWIND".equals(intentAction))
                rewind();
            else if ("com.calvotia.rezpectordev.soundboard.action.URL".equals(intentAction))
                playUrl(intent);
            else if ("com.calvotia.rezpectordev.soundboard.action.PAUSE_IF_PLAYING".equals(intentAction))
                pauseIfPlaying();
            else if ("com.calvotia.rezpectordev.soundboard.action.PLAY_IF_PAUSED".equals(intentAction))
                playIfPaused(intent);
        }

        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new intents are pending.
        return START_NOT_STICKY;
    }
}
