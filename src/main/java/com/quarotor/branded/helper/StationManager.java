package com.quarotor.branded.helper;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat.Result;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * The Radiopup station directory in the car: markets, genres and favorites, and the stream of the
 * station to play. Each generate method sends exactly one result.
 */
public class StationManager {

    // A market's or a genre's media id is its prefix and its name
    private static final String MARKET_MEDIA_ID_PREFIX = "market:";
    private static final String GENRE_MEDIA_ID_PREFIX = "genre:";

    // Where the stream url of the station to play is saved, for StreamService
    public static final String PREFERENCES = "stations";
    public static final String STREAM_URL = "streamUrl";

    public static void generateAndroidAutoMarketItems(Result<List<MediaBrowserCompat.MediaItem>> result, List<MediaBrowserCompat.MediaItem> mediaItemsList) {

        generateAndroidAutoFolderItems(result, mediaItemsList, MARKET_MEDIA_ID_PREFIX, Station::getMarket);
    }

    public static void generateAndroidAutoGenreItems(Result<List<MediaBrowserCompat.MediaItem>> result, List<MediaBrowserCompat.MediaItem> mediaItemsList) {

        generateAndroidAutoFolderItems(result, mediaItemsList, GENRE_MEDIA_ID_PREFIX, Station::getGenre);
    }

    // One browsable folder for each name that the stations have, A-Z
    private static void generateAndroidAutoFolderItems(Result<List<MediaBrowserCompat.MediaItem>> result, List<MediaBrowserCompat.MediaItem> mediaItemsList, String mediaIdPrefix, Function<Station, String> folder) {

        Realm realm = Realm.getDefaultInstance();
        TreeSet<String> names = new TreeSet<>();
        for (Station station : realm.where(Station.class).findAll()) {
            names.add(folder.apply(station));
        }
        realm.close();

        for (String name : names) {
            mediaItemsList.add(Utility.buildMediaItem(mediaIdPrefix + name, name, null, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        result.sendResult(mediaItemsList);
    }

    // The stations of Favorites, of a market or of a genre; an unknown id has none
    public static void generateAndroidAutoStationItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, String parentId, List<MediaBrowserCompat.MediaItem> mediaItemsList, Context context) {

        List<Station> stations = new ArrayList<>();
        if (parentId.equals(AndroidAutoService.FAVORITES_MEDIA_ID)) {
            stations = realm.where(Station.class).equalTo("favorite", true).findAll();
        } else if (parentId.startsWith(MARKET_MEDIA_ID_PREFIX)) {
            stations = realm.where(Station.class).equalTo("market", parentId.substring(MARKET_MEDIA_ID_PREFIX.length())).findAll();
        } else if (parentId.startsWith(GENRE_MEDIA_ID_PREFIX)) {
            stations = realm.where(Station.class).equalTo("genre", parentId.substring(GENRE_MEDIA_ID_PREFIX.length())).findAll();
        }

        for (Station station : stations) {
            mediaItemsList.add(Utility.buildMediaItem(station.getStationId(), station.getName(), null, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItemsList);
    }

    // Saves the station's stream url where StreamService reads it; an unknown id saves nothing
    public static void saveStreamUrl(String stationId) {

        Realm realm = Realm.getDefaultInstance();
        Station station = realm.where(Station.class).equalTo("stationId", stationId).findFirst();
        if (station != null) {
            BrandedApplication.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(STREAM_URL, station.getStreamURL()).apply();
        }
        realm.close();
    }
}
