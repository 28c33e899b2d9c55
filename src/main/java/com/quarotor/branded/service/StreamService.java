/*
 * Runs the live-stream player: a PLAY intent starts the URL read from shared preferences, and a
 * STOP intent releases the player and leaves the foreground. Both paths report the new state to
 * BrandedApplication and the media session through streamPlaying.
 */
package com.quarotor.branded.service;

import android.content.Intent;
import android.media.MediaPlayer;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.StationManager;

/**
 * Plays the live stream: the station's that StationManager saved, else the brand's Listen Live.
 */
public class StreamService extends AndroidAutoService {

    /**
     * Null until the first PLAY and again after STOP; each PLAY hands its current value to
     * startPlayer and keeps the one returned.
     */
    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        startPlayerForeground();

        if ("com.quarotor.comicsalliance.ACTION_PLAYER_PLAY".equals(intent.getAction())) {

            // The key is absent until a station is chosen, so the brand's live_stream_url resource
            // plays by default; a saved station URL keeps playing until another station is saved.
            String streamUrl = getSharedPreferences(StationManager.PREFERENCES, MODE_PRIVATE).getString(StationManager.STREAM_URL, getString(R.string.live_stream_url));
            mediaPlayer = startPlayer(mediaPlayer, streamUrl, () -> streamPlaying(true));

        } else if ("com.quarotor.comicsalliance.ACTION_PLAYER_STOP".equals(intent.getAction())) {

            if (mediaPlayer != null) {

                mediaPlayer.release();
                mediaPlayer = null;
            }

            // Runs even when no player existed, so after STOP the shared flag and the session both
            // show stopped.
            streamPlaying(false);
            stopForeground(STOP_FOREGROUND_REMOVE);
        }

        return START_NOT_STICKY;
    }

    private void streamPlaying(boolean playing) {

        BrandedApplication.getContext().setPlaying(BrandedApplication.PlayerType.LISTENLIVE, playing);
        toggleMediaPlaybackState(playing);
    }
}
