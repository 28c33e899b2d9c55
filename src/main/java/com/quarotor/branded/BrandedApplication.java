package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * Holds what the services share: the one media session, which player is current and whether it
 * plays, and the podcast selected to play.
 */
public class BrandedApplication extends Application {

    public enum PlayerType { LISTENLIVE, PODCASTS }

    private static BrandedApplication context;

    private MediaSessionCompat mSession;
    private PlayerType currentPlayer = PlayerType.LISTENLIVE;
    private boolean streamPlaying;
    private boolean podcastPlaying;
    private String selectedPodcastURL;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Realm.init(this);
    }

    public static BrandedApplication getContext() {
        return context;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    // Called by a player as it starts or stops; the player that plays becomes the current one
    public void setPlaying(PlayerType player, boolean playing) {
        currentPlayer = player;
        if (player == PlayerType.PODCASTS) {
            podcastPlaying = playing;
        } else {
            streamPlaying = playing;
        }
    }

    // Whether the current player plays
    public boolean isPlaying() {
        return currentPlayer == PlayerType.PODCASTS ? podcastPlaying : streamPlaying;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    // The podcast with the selected URL, or null when none has it
    public Podcast getSelectedPodcast() {
        Realm realm = Realm.getDefaultInstance();
        Podcast podcast = realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
        realm.close();
        return podcast;
    }
}
