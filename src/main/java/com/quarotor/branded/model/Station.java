/*
 * A Realm record of one directory station: an id that is its media id, a display name, a stream
 * URL, market and genre names, and a favorite flag.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

// A station of the Radiopup directory; its market and genre are named, and those names list them
public class Station extends RealmObject {

    private String stationId;
    private String name;
    /**
     * Saved to shared preferences when the station is chosen, for StreamService to play.
     */
    private String streamURL;
    private String market;
    private String genre;
    /**
     * Has no getter; it is read only through a Realm query on "favorite" that fills the Favorites
     * folder.
     */
    private boolean favorite;

    public Station(String stationId, String name, String streamURL, String market, String genre, boolean favorite) {
        this.stationId = stationId;
        this.name = name;
        this.streamURL = streamURL;
        this.market = market;
        this.genre = genre;
        this.favorite = favorite;
    }

    public String getStationId() {
        return stationId;
    }

    public String getName() {
        return name;
    }

    public String getStreamURL() {
        return streamURL;
    }

    public String getMarket() {
        return market;
    }

    public String getGenre() {
        return genre;
    }
}
