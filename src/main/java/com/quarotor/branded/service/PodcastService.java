package com.quarotor.branded.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * Plays the selected podcast, and lists the podcast playlists and their podcasts for the car.
 * Each generate method closes the realm it is handed and sends exactly one result.
 */
public class PodcastService extends AndroidAutoService {

    // How far the jump actions move the podcast, in milliseconds
    private static final int JUMP_MILLISECONDS = 30000;

    private MediaPlayer mediaPlayer;

    public static void generateAndroidAutoPlaylistItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, RealmResults<PodcastPlaylist> podcastPlaylistData, List<MediaBrowserCompat.MediaItem> mediaItemsList, Context context) {

        Bitmap iconPodcastBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.android_auto_podcasts);
        for (PodcastPlaylist playlist : podcastPlaylistData) {
            mediaItemsList.add(Utility.buildMediaItem(playlist.getPlaylistId(), playlist.getTitle(), iconPodcastBitmap, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        realm.close();
        result.sendResult(mediaItemsList);
    }

    // The podcasts of the playlist with parentId; an id that is no playlist has none
    public static void generateAndroidAutoPodcastItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, String parentId, List<MediaBrowserCompat.MediaItem> mediaItemsList, Context context) {

        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentId).findAll()) {
            mediaItemsList.add(Utility.buildMediaItem(podcast.getPodcastId(), podcast.getTitle(), null, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }

        realm.close();
        result.sendResult(mediaItemsList);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        startPlayerForeground();

        switch (intent.getAction()) {

            case "com.quarotor.comicsalliance.ACTION_PLAYER_PLAY_REMOTE":

                playSelectedPodcast();
                break;

            case "com.quarotor.comicsalliance.ACTION_PLAYER_PLAY":

                // Resume the paused podcast, or play the selected one when none was paused
                if (mediaPlayer != null) {

                    mediaPlayer.start();
                    podcastPlaying(true);

                } else {

                    playSelectedPodcast();
                }
                break;

            case "com.quarotor.comicsalliance.ACTION_PLAYER_STOP":

                if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                    mediaPlayer.pause();
                    podcastPlaying(false);
                }
                break;

            case "com.quarotor.comicsalliance.ACTION_PLAYER_BACKWARD":

                jump(-JUMP_MILLISECONDS);
                break;

            case "com.quarotor.comicsalliance.ACTION_PLAYER_FORWARD":

                jump(JUMP_MILLISECONDS);
                break;
        }

        return START_NOT_STICKY;
    }

    // Plays the selected podcast from the start
    private void playSelectedPodcast() {

        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        if (podcast != null) {

            mediaPlayer = startPlayer(mediaPlayer, podcast.getPodcastURL(), () -> podcastPlaying(true));
        }
    }

    // Moves the podcast by offset, kept within the podcast
    private void jump(int offset) {

        if (mediaPlayer != null) {

            mediaPlayer.seekTo(Math.max(0, Math.min(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition() + offset)));
        }
    }

    private void podcastPlaying(boolean playing) {

        BrandedApplication.getContext().setPlaying(BrandedApplication.PlayerType.PODCASTS, playing);
        toggleMediaPlaybackState(playing);
    }
}
