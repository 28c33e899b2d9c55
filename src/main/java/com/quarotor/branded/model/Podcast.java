/*
 * A Realm record of one podcast episode: its id, the URL the podcast player plays, a title, and a
 * playlistId that ties it to a PodcastPlaylist.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class Podcast extends RealmObject {

    private String podcastId;
    private String podcastURL;
    private String title;
    /**
     * Has no getter; the podcast list for a playlist is found by querying this field with the
     * playlist's id.
     */
    private String playlistId;

    public Podcast(String podcastId, String podcastURL, String title, String playlistId) {
        this.podcastId = podcastId;
        this.podcastURL = podcastURL;
        this.title = title;
        this.playlistId = playlistId;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public String getTitle() {
        return title;
    }
}
