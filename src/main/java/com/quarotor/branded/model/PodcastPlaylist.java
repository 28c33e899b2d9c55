/*
 * A Realm record of a podcast playlist, whose id groups the podcasts that share it and is its
 * browse media id.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class PodcastPlaylist extends RealmObject {

    private String playlistId;
    private String title;

    public PodcastPlaylist(String playlistId, String title) {
        this.playlistId = playlistId;
        this.title = title;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public String getTitle() {
        return title;
    }
}
