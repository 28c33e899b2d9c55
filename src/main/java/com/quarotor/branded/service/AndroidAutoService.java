/*
 * Publishes a browse tree to media clients such as car displays and turns their transport commands
 * into intents for two separate playback services, StreamService for live streams and
 * PodcastService for episodes. onCreate builds or reuses one application-wide media session,
 * publishes its token and attaches the callback, so that step must come before any client
 * connects. onLoadChildren serves one of two trees, chosen by Utility.isRadiopup(): station
 * folders whose contents StationManager fills, or a live item plus podcast playlists that
 * PodcastService fills. Play, pause, stop and jump commands pick a target service from the player
 * type and playing flags kept on BrandedApplication. The protected helpers at the end build
 * playback state, a foreground notification and MediaPlayer instances for other code to call.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    // Controller objects and Media Session
    protected MediaControllerCompat mController;
    /**
     * Shared with BrandedApplication: the first service instance creates it and later instances
     * reuse the stored one, so flags, callback and receiver are set again on the same session each
     * time.
     */
    protected MediaSessionCompat mSession;
    /**
     * Stored after setSessionToken hands it to the browser base class; nothing else in this class
     * reads it again.
     */
    private MediaSessionCompat.Token mSessionToken;

    // Media items ID's
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    /**
     * Browse IDs arrive as parentId in onLoadChildren and as mediaId in onPlayFromMediaId. Any ID
     * not matched in those methods goes on to station or podcast lookup, so these values must not
     * equal a real station or podcast ID.
     */
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    private static final String MARKETS_MEDIA_ID = "marketsMediaId";
    private static final String GENRES_MEDIA_ID = "genresMediaId";
    public static final String FAVORITES_MEDIA_ID = "favoritesMediaId";

    // Custom action of the player
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    /**
     * Compared in onCustomAction; both are sent to PodcastService whichever player is current.
     */
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    @Override
    public void onCreate() {
        // The base class must finish its own setup before the session token is handed to it.
        super.onCreate();
        setupMediaSession();
    }

    private void setupMediaSession() {

        // The broadcast targets the nested receiver by explicit component, and FLAG_IMMUTABLE
        // meets the mutability flag that recent Android versions require. FLAG_UPDATE_CURRENT with
        // request code 0 reuses one PendingIntent and refreshes its extras.
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonReceiver);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Build a new MediaSessionCompat.
        if (BrandedApplication.getContext().getmSession() == null) {

            // Only the first creation makes a session and stores it on the application, so a
            // restarted service keeps that session and its playback state.
            mSession = new MediaSessionCompat(this, "tsm media session");
            BrandedApplication.getContext().setmSession(mSession);

        } else {

            mSession = BrandedApplication.getContext().getmSession();
        }

        // Create a new MediaControllerCompat.
        mController = new MediaControllerCompat(this, mSession.getSessionToken());

        // Set the flags for using media buttons and transport controls
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Activate the MediaSession
        mSession.setActive(true);

        // MediaSessionCompat.Token object. This is an important step as it informs the OS of
        // the currently active Media Session.
        mSessionToken = mSession.getSessionToken();
        // Browser clients receive this token on connect and use it to drive the session, so it has
        // to be set before onGetRoot can be answered.
        setSessionToken(mSessionToken);

        // Set Callback for Media Session
        mSession.setCallback(mMediaSessionCallback);
        // Hardware media buttons that reach the session go through onMediaButtonEvent below. The
        // PendingIntent targets the receiver for buttons that arrive while the session cannot take
        // them.
        mSession.setMediaButtonReceiver(mediaPendingIntent);
    }

    /**
     * Every client package and uid gets the same root with no extras, so the tree always starts at
     * ROOT_MEDIA_ID.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {

        // Return Root
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    /**
     * Each branch opens a Realm. It is closed here when this method sends the result or when the
     * helper does not take it. When the Realm is passed to StationManager or PodcastService it
     * stays open, and closing it and calling sendResult are left to that call.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {

        // Load Media Items to display into a list of MediaItems
        // Listen Live or Podcasts
        List<MediaBrowserCompat.MediaItem> mediaItemsList = new ArrayList<>();

        // Selects the station tree or the live-and-podcast tree. Both trees share one root ID, so
        // a client sees a different first level depending on this flag.
        if (Utility.isRadiopup()) {

            // Fetch data from database and send results
            Realm realm = Realm.getDefaultInstance();

            // The station root is three browsable folders with the same icon. The Realm opened
            // above is not read in this branch and is closed before the result is sent.
            if (parentId.equals(ROOT_MEDIA_ID)) {

                MediaDescriptionCompat.Builder marketsMediaDescriptionBuilder = new MediaDescriptionCompat.Builder();
                marketsMediaDescriptionBuilder.setMediaId(MARKETS_MEDIA_ID);
                Bitmap iconMarketsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live);
                marketsMediaDescriptionBuilder.setIconBitmap(iconMarketsBitmap);
                marketsMediaDescriptionBuilder.setTitle("Browse A-Z");
                MediaBrowserCompat.MediaItem marketItem = new MediaBrowserCompat.MediaItem(marketsMediaDescriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItemsList.add(marketItem);

                MediaDescriptionCompat.Builder genresMediaDescriptionBuilder = new MediaDescriptionCompat.Builder();
                genresMediaDescriptionBuilder.setMediaId(GENRES_MEDIA_ID);
                Bitmap iconGenresBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live);
                genresMediaDescriptionBuilder.setIconBitmap(iconGenresBitmap);
                genresMediaDescriptionBuilder.setTitle("Genres");
                MediaBrowserCompat.MediaItem genreItem = new MediaBrowserCompat.MediaItem(genresMediaDescriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItemsList.add(genreItem);

                MediaDescriptionCompat.Builder favoritesMediaDescriptionBuilder = new MediaDescriptionCompat.Builder();
                favoritesMediaDescriptionBuilder.setMediaId(FAVORITES_MEDIA_ID);
                Bitmap iconFavoritesBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live);
                favoritesMediaDescriptionBuilder.setIconBitmap(iconFavoritesBitmap);
                favoritesMediaDescriptionBuilder.setTitle("Favorites");
                MediaBrowserCompat.MediaItem favItem = new MediaBrowserCompat.MediaItem(favoritesMediaDescriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItemsList.add(favItem);

                // Close Realm
                realm.close();
                // The result is sent at once, so the client gets Browse A-Z, Genres and Favorites
                // in that order.
                result.sendResult(mediaItemsList);

            } else if (parentId.equals(MARKETS_MEDIA_ID)) {

                realm.close();
                // The Realm is closed first because StationManager is not given it here. It
                // receives the result and the still-empty list and fills both.
                StationManager.generateAndroidAutoMarketItems(result, mediaItemsList);

            } else if (parentId.equals(GENRES_MEDIA_ID)) {

                realm.close();
                StationManager.generateAndroidAutoGenreItems(result, mediaItemsList);

            } else {

                // Any other parentId, including FAVORITES_MEDIA_ID and any child ID from the
                // market or genre lists, reaches StationManager together with the open Realm.
                StationManager.generateAndroidAutoStationItems(result, realm, parentId, mediaItemsList, this);
            }

        } else {

            // Fetch data from database and send results
            Realm realm = Realm.getDefaultInstance();

            // Load data from database
            RealmResults<PodcastPlaylist> podcastPlaylistData = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

            // The podcast tree is read for every parentId but only used in the root and podcasts
            // branches. The root always offers Listen Live and adds the Podcasts folder only when
            // there is at least one playlist. With zero playlists the root has one item.
            if (parentId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                builder.setMediaId(LISTEN_LIVE_MEDIA_ID);
                Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live);
                builder.setIconBitmap(iconBitmap);
                builder.setTitle("Listen Live");
                // FLAG_PLAYABLE means selecting it calls onPlayFromMediaId with
                // LISTEN_LIVE_MEDIA_ID instead of opening a folder.
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);

                mediaItemsList.add(item);

                if (podcastPlaylistData.size() > 0) {

                    MediaDescriptionCompat.Builder podcastMediaDescriptionBuilder = new MediaDescriptionCompat.Builder();
                    podcastMediaDescriptionBuilder.setMediaId(PODCASTS_MEDIA_ID);
                    Bitmap iconPodcastBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts);
                    podcastMediaDescriptionBuilder.setIconBitmap(iconPodcastBitmap);
                    podcastMediaDescriptionBuilder.setTitle("Podcasts");
                    MediaBrowserCompat.MediaItem podcastItem = new MediaBrowserCompat.MediaItem(podcastMediaDescriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);

                    mediaItemsList.add(podcastItem);
                }

                // Close Realm
                realm.close();
                result.sendResult(mediaItemsList);

            } else if (parentId.equals(PODCASTS_MEDIA_ID)) {

                // Playlists arrive sorted by title ascending, so the list shows them in that
                // order.
                PodcastService.generateAndroidAutoPlaylistItems(result, realm, podcastPlaylistData, mediaItemsList, this);

            } else {

                // Any other ID is passed on as a podcast parent, together with the open Realm and
                // this service.
                PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItemsList, this);
            }
        }
    }

    /**
     * Each transport command runs one of resumeAndroidAuto, stopAndroidAuto or playAndroidAuto.
     * Analytics are sent only when Utility.isCarUiMode reports car mode, so the same commands from
     * a phone are not tracked.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();

            System.out.println("PLAY");

            // Resumes whichever player BrandedApplication marks as current; no media ID is
            // involved.
            resumeAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {

                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            System.out.println("PAUSE");

            // Pause and stop behave the same, and both are logged as "pause".
            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {

                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            super.onStop();

            System.out.println("STOP");

            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {

                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);

            System.out.println("PLAY FROM MEDIA ID: " + mediaId);

            // The chosen item's ID decides which service starts; see playAndroidAuto.
            playAndroidAuto(mediaId);

            if (Utility.isCarUiMode(AndroidAutoService.this)) {

                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);

            System.out.println("PLAY FROM SEARCH");

            // The search query is ignored; a voice search just resumes the current player.
            resumeAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {

                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);

            // Any action other than the two jump IDs is ignored.
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {

                Intent serviceIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                // The service receives the request through startForegroundService. If the start is
                // refused, the jump is printed and lost.
                serviceIntent.setAction("com.quarotor.comicsalliance.ACTION_PLAYER_BACKWARD");

                try {

                    ContextCompat.startForegroundService(AndroidAutoService.this, serviceIntent);

                } catch (Exception ex) {

                    ex.printStackTrace();
                }

            } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {

                Intent serviceIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                serviceIntent.setAction("com.quarotor.comicsalliance.ACTION_PLAYER_FORWARD");

                try {

                    ContextCompat.startForegroundService(AndroidAutoService.this, serviceIntent);

                } catch (Exception ex) {

                    ex.printStackTrace();
                }
            }
        }

        // This overrides the default dispatch, so media keys never reach onPlay or onPause through
        // the base class. Only ACTION_DOWN is handled, so one press with its down and up events
        // acts once. Up events, other keys and other actions return false.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

            if (mSession != null) {

                String intentAction = mediaButtonEvent.getAction();

                if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {

                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                    // Check the KeyEvent last received
                    if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {

                        int keyCode = event.getKeyCode();

                        switch (keyCode) {

                            // This toggles on BrandedApplication.isPlaying(), and only this key
                            // logs analytics, tagged "lock screen".
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:

                                // Get current player and play or pause
                                if (BrandedApplication.getContext().isPlaying()) {

                                    stopAndroidAuto();
                                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);

                                } else {

                                    resumeAndroidAuto();
                                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                                }

                                return true;

                            // Pause and stop keys both stop without analytics; play resumes
                            // without analytics.
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:

                                stopAndroidAuto();

                                return true;

                            case KeyEvent.KEYCODE_MEDIA_STOP:

                                stopAndroidAuto();

                                return true;

                            case KeyEvent.KEYCODE_MEDIA_PLAY:

                                resumeAndroidAuto();

                                return true;

                        }
                    }
                }
            }

            return false;
        }

    };

    /**
     * It is static so the system can create it from the manifest without an outer service
     * instance. It only prints the key event's action and then aborts the broadcast, so no
     * playback starts from here.
     */
    public static class MediaButtonIntentReceiver extends BroadcastReceiver {

        /**
         * Holds the key event of the broadcast being handled; it is overwritten on each receive.
         */
        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            // Any broadcast that is not a media-button broadcast returns without aborting.
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return;
            }

            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // A media-button broadcast with no key event is left for other receivers.
            if (event == null) {
                return;
            }

            try {

                int action = event.getAction();
                System.out.println(action);

            } catch (Exception ex) {

                // Do nothing
            }

            // For an ordered broadcast this keeps lower-priority receivers from handling the key.
            abortBroadcast();
        }
    }

    /**
     * In station mode every mediaId is treated as a station: StationManager stores its stream URL
     * before StreamService is told to play. Otherwise LISTEN_LIVE_MEDIA_ID plays the live stream,
     * and any other ID is looked up as a podcastId. An ID with no matching podcast starts nothing.
     */
    private void playAndroidAuto(String mediaId) {

        if (Utility.isRadiopup()) {

            // Save stream url
            StationManager.saveStreamUrl(mediaId);

            // Build the StreamService intent to play the stream
            Intent serviceIntent = new Intent(this, StreamService.class);
            serviceIntent.setAction("com.quarotor.comicsalliance.ACTION_PLAYER_PLAY");

            try {

                // Failures such as a refused foreground start are printed and dropped, so the play
                // request is lost.
                ContextCompat.startForegroundService(this, serviceIntent);

            } catch (Exception ex) {

                ex.printStackTrace();
            }

        } else {

            if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {

                System.out.println("SHOULD PLAY LISTEN LIVE");

                // Build the StreamService intent to play the stream
                Intent serviceIntent = new Intent(this, StreamService.class);
                serviceIntent.setAction("com.quarotor.comicsalliance.ACTION_PLAYER_PLAY");

                try {

                    ContextCompat.startForegroundService(this, serviceIntent);

                } catch (Exception ex) {

                    ex.printStackTrace();
                }

            } else {

                // Fetch data from database and send results
                Realm realm = Realm.getDefaultInstance();

                // Load the podcast
                Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
                // The URL is read before realm.close() below because a managed Realm object cannot
                // be read after its Realm is closed.
                if (podcast != null) {

                    BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());

                    // Playback starts only when BrandedApplication returns a selected podcast
                    // after the URL is set; otherwise nothing is sent.
                    if (BrandedApplication.getContext().getSelectedPodcast() != null) {

                        System.out.println("SHOULD PLAY PODCAST");

                        // Build the PodcastService intent to play the podcast
                        Intent serviceIntent = new Intent(this, PodcastService.class);
                        serviceIntent.setAction("com.quarotor.comicsalliance.ACTION_PLAYER_PLAY_REMOTE");

                        try {

                            ContextCompat.startForegroundService(this, serviceIntent);

                        } catch (Exception ex) {

                            ex.printStackTrace();
                        }
                    }
                }

                // Closed on every non-live path, whether or not the podcast was found.
                realm.close();
            }
        }
    }

    /**
     * PODCASTS goes to PodcastService. Every other player type, including none set, goes to
     * StreamService, so a resume always sends exactly one play intent.
     */
    private void resumeAndroidAuto() {

        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            
            // Build the PodcastService intent to play the podcast
            Intent serviceIntent = new Intent(this, PodcastService.class);
            serviceIntent.setAction("com.quarotor.comicsalliance.ACTION_PLAYER_PLAY");

            try {

                ContextCompat.startForegroundService(this, serviceIntent);

            } catch (Exception ex) {

                ex.printStackTrace();
            }

        } else {
            
            // Build the StreamService intent to play the stream
            Intent serviceIntent = new Intent(this, StreamService.class);
            serviceIntent.setAction("com.quarotor.comicsalliance.ACTION_PLAYER_PLAY");

            try {

                ContextCompat.startForegroundService(this, serviceIntent);

            } catch (Exception ex) {

                ex.printStackTrace();
            }
        }
    }

    /**
     * A stop is sent only when the current player matches and reports playing. For example,
     * PODCASTS that is not playing fails the first test and the LISTENLIVE test, so no intent is
     * sent.
     */
    private void stopAndroidAuto() {

        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            
            // Build the PodcastService intent to stop the podcast
            Intent serviceIntent = new Intent(this, PodcastService.class);
            serviceIntent.setAction("com.quarotor.comicsalliance.ACTION_PLAYER_STOP");

            try {

                ContextCompat.startForegroundService(this, serviceIntent);

            } catch (Exception ex) {

                ex.printStackTrace();
            }

        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            
            // Build the StreamService intent to stop the stream
            Intent serviceIntent = new Intent(this, StreamService.class);
            serviceIntent.setAction("com.quarotor.comicsalliance.ACTION_PLAYER_STOP");

            try {

                // The stop is delivered through startForegroundService, so the stream service has
                // to go to the foreground on this command as well.
                ContextCompat.startForegroundService(this, serviceIntent);

            } catch (Exception ex) {

                ex.printStackTrace();
            }
        }
    }

    // This method is used to set playback state and actions for the Media Session
    protected void toggleMediaPlaybackState(boolean isPlaying) {

        // Set action depending on player state
        PlaybackStateCompat mediaPlaybackState;

        // The state offers one action, pause while playing or play while stopped, so clients show
        // a single toggle. Position is 0 and speed 1.0 in both cases.
        if (isPlaying) {

            // Playing
            mediaPlaybackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PAUSE)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f).build();

        } else {

            // Stopped
            mediaPlaybackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f).build();
        }

        // This needs mSession, so it only works after onCreate has run setupMediaSession.
        mSession.setPlaybackState(mediaPlaybackState);
    }

    // The players are started with startForegroundService, so they must go to the foreground at once
    protected void startPlayerForeground() {

        // Creating a channel whose ID already exists keeps it, so calling this on every start is
        // harmless. IMPORTANCE_LOW shows the notification without sound.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(new NotificationChannel("player", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));

        // Notification ID 1 is used every time, so repeated calls replace the same notification.
        startForeground(1, new Notification.Builder(this, "player")
                .setSmallIcon(R.drawable.android_auto_listen_live)
                .setContentTitle(getString(R.string.app_name)).build());
    }

    // Releases the old player, if any, and prepares a new one on the url. It starts once prepared,
    // then onPlaying runs. Null when the url can't be read.
    protected MediaPlayer startPlayer(@Nullable MediaPlayer oldPlayer, String url, Runnable onPlaying) {

        // The old player is released before the new one is built, so only one player holds decoder
        // resources at a time.
        if (oldPlayer != null) {

            oldPlayer.release();
        }

        MediaPlayer mediaPlayer = new MediaPlayer();

        try {

            // Only IOException is caught. In that case the new player is released and the caller
            // gets null, while the old player is already released.
            mediaPlayer.setDataSource(url);

        } catch (IOException ex) {

            ex.printStackTrace();
            mediaPlayer.release();
            return null;
        }

        // The listener runs on the looper of the thread that created the player. onPlaying
        // therefore runs there, after start().
        mediaPlayer.setOnPreparedListener(player -> {
            player.start();
            onPlaying.run();
        });
        // This returns at once, so the returned player is usually still preparing and not yet
        // playing. The caller should keep it and pass it back as oldPlayer next time so it gets
        // released.
        mediaPlayer.prepareAsync();

        return mediaPlayer;
    }

}
