/*
 * Drives AndroidAutoService the way a car host would: a MediaBrowserCompat binds and subscribes to
 * media ids, the session callback is invoked directly, and each intent the service starts is
 * checked and then run on StreamService or PodcastService. Realm data stored per test switches
 * between the branded root and the station directory enabled by the radiopup meta-data. Player
 * state is read through ShadowMediaPlayer, playback state through the session controller, and
 * analytics through the log lines that FirebaseAnalytics writes.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.model.Station;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

// The service as the host reaches it: a browser that connects, the session's callback, the player intents
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {

    /**
     * Prefix of every player action; deliver appends PLAY, PLAY_REMOTE, STOP, FORWARD or BACKWARD.
     */
    private static final String ACTION = "com.quarotor.comicsalliance.ACTION_PLAYER_";

    /**
     * One controller per player class, created on first delivery, so later intents reach the same
     * service instance and its mediaPlayer; playResumesTheCurrentPlayer relies on this to compare
     * players.
     */
    private final Map<Class<?>, ServiceController<? extends AndroidAutoService>> players = new HashMap<>();
    private BrandedApplication app;
    private AndroidAutoService service;

    @Before
    public void setUp() {
        app = (BrandedApplication) RuntimeEnvironment.getApplication();
        // Registers each URL a test plays with a 600000 ms duration and no preparation delay; only
        // these URLs are played, so two.mp3, jazz.mp3 and blues.mp3 need no entry.
        for (String url : new String[] {app.getString(R.string.live_stream_url), "http://127.0.0.1/one.mp3", "http://127.0.0.1/fm.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
    }

    private MediaBrowserCompat connect() {
        ComponentName component = new ComponentName(app, AndroidAutoService.class);
        // A fresh service for each connect; its binder is registered for the component so the
        // browser's bind reaches this instance.
        service = Robolectric.buildService(AndroidAutoService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Runs the queued connection callbacks so the browser is connected before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        // Drops intents started while connecting, so deliver sees only those the test itself
        // causes.
        shadowOf(app).clearStartedServices();
        return browser;
    }

    // Each child of parentId as "title B|P mediaId", B for browsable, P for playable
    private List<String> browse(String parentId) {
        List<String> children = new ArrayList<>();
        // Each browse connects anew and reassigns service, so one test may browse several ids in
        // turn.
        connect().subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(@NonNull String id, @NonNull List<MediaBrowserCompat.MediaItem> items) {
                for (MediaBrowserCompat.MediaItem item : items) {
                    children.add(item.getDescription().getTitle() + (item.isBrowsable() ? " B " : " P ") + item.getMediaId());
                }
            }
        });
        // Subscription results arrive on the main looper; idling delivers them before the list is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return children;
    }

    private MediaSessionCompat.Callback callback() {
        // Reads the session callback from a field of the service, so tests call onPlay and the
        // rest directly.
        return ReflectionHelpers.getField(service, "mMediaSessionCallback");
    }

    // Checks the next intent that AndroidAutoService started, and hands it to that player as Android does
    private AndroidAutoService deliver(Class<? extends AndroidAutoService> player, String action) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Class name and action are joined so a mismatch shows both in the failure message.
        assertEquals(player.getName() + " " + ACTION + action, intent.getComponent().getClassName() + " " + intent.getAction());
        ServiceController<? extends AndroidAutoService> controller = players.computeIfAbsent(player, p -> Robolectric.buildService(player).create());
        // Passes flags 0 and startId 1 to onStartCommand, the same call Android makes for a
        // started service.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static ShadowMediaPlayer playerOf(AndroidAutoService player) {
        // Reads the private mediaPlayer field, which both StreamService and PodcastService
        // declare.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer"));
    }

    private static Intent key(int keyCode, int action) {
        // Wraps a KeyEvent as the media-button intent the callback parses; action is ACTION_DOWN
        // or ACTION_UP.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }

    private void storePodcasts() {
        // The playlists are stored Z before A, so the A-Z test cannot pass on insertion order
        // alone.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.copyToRealm(new PodcastPlaylist("p2", "Zebra Talk"));
            realm.copyToRealm(new PodcastPlaylist("p1", "Art Hour"));
            realm.copyToRealm(new Podcast("a", "http://127.0.0.1/one.mp3", "Episode One", "p1"));
            realm.copyToRealm(new Podcast("b", "http://127.0.0.1/two.mp3", "Episode Two", "p2"));
        });
    }

    private void storeStationsAsRadiopup() {
        // Sets the meta-data flag that Utility.isRadiopup reads, turning the root into the station
        // directory.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putBoolean("radiopup", true);
        Realm.getDefaultInstance().executeTransaction(realm -> {
            // Boston has fm1 and fm3, Jazz has fm2 and fm3, and only fm2 is a favorite; the folder
            // tests below rest on these values.
            realm.copyToRealm(new Station("fm1", "Rock FM", "http://127.0.0.1/fm.mp3", "Boston", "Rock", false));
            realm.copyToRealm(new Station("fm2", "Jazz Inn", "http://127.0.0.1/jazz.mp3", "Austin", "Jazz", true));
            realm.copyToRealm(new Station("fm3", "Blues", "http://127.0.0.1/blues.mp3", "Boston", "Jazz", false));
        });
    }

    @Test
    public void carConnectsAndEveryServiceSharesOneSession() {
        MediaBrowserCompat browser = connect();
        assertEquals("rootMediaId", browser.getRoot());
        assertEquals(service.mSession.getSessionToken(), browser.getSessionToken());
        // A second service, StreamService, must hold the very session object the browsing service
        // created.
        assertSame(service.mSession, Robolectric.buildService(StreamService.class).create().get().mSession);
    }

    @Test
    public void brandedRootShowsPodcastsOnlyWhenAPlaylistExists() {
        // With no PodcastPlaylist stored, the root holds only the playable Listen Live item.
        assertEquals(List.of("Listen Live P listenLiveMediaId"), browse("rootMediaId"));
        storePodcasts();
        assertEquals(List.of("Listen Live P listenLiveMediaId", "Podcasts B podcastsMediaId"), browse("rootMediaId"));
    }

    @Test
    public void podcastsFolderListsThePlaylistsAToZ() {
        storePodcasts();
        // Art Hour comes first although it was stored second.
        assertEquals(List.of("Art Hour B p1", "Zebra Talk B p2"), browse("podcastsMediaId"));
    }

    @Test
    public void playlistListsItsPodcasts() {
        storePodcasts();
        assertEquals(List.of("Episode One P a"), browse("p1"));
        // An id that is no playlist still gets a result, an empty one.
        assertEquals(List.of(), browse("unknown"));
    }

    @Test
    public void radiopupRootShowsTheDirectory() {
        storeStationsAsRadiopup();
        assertEquals(List.of("Browse A-Z B marketsMediaId", "Genres B genresMediaId", "Favorites B favoritesMediaId"), browse("rootMediaId"));
    }

    @Test
    public void marketsAreListedAToZ() {
        storeStationsAsRadiopup();
        // Boston appears once although two stations have it: names are deduplicated and sorted.
        assertEquals(List.of("Austin B market:Austin", "Boston B market:Boston"), browse("marketsMediaId"));
    }

    @Test
    public void genresAreListed() {
        storeStationsAsRadiopup();
        assertEquals(List.of("Jazz B genre:Jazz", "Rock B genre:Rock"), browse("genresMediaId"));
    }

    @Test
    public void marketGenreAndFavoritesListTheirStations() {
        storeStationsAsRadiopup();
        // Stations come in stored order: fm1 then fm3 for Boston, fm2 then fm3 for Jazz.
        assertEquals(List.of("Rock FM P fm1", "Blues P fm3"), browse("market:Boston"));
        assertEquals(List.of("Jazz Inn P fm2", "Blues P fm3"), browse("genre:Jazz"));
        assertEquals(List.of("Jazz Inn P fm2"), browse("favoritesMediaId"));
        assertEquals(List.of(), browse("unknown"));
    }

    @Test
    public void listenLivePlaysTheBrandsStream() {
        connect();
        // With no saved station URL, StreamService falls back to the live_stream_url resource.
        callback().onPlayFromMediaId("listenLiveMediaId", null);
        ShadowMediaPlayer player = playerOf(deliver(StreamService.class, "PLAY"));
        assertEquals(DataSource.toDataSource(app.getString(R.string.live_stream_url)), player.getDataSource());
        assertTrue(player.isReallyPlaying());
    }

    @Test
    public void podcastPlaysItsUrl() {
        storePodcasts();
        connect();
        callback().onPlayFromMediaId("a", null);
        ShadowMediaPlayer player = playerOf(deliver(PodcastService.class, "PLAY_REMOTE"));
        assertEquals(DataSource.toDataSource("http://127.0.0.1/one.mp3"), player.getDataSource());
        assertTrue(player.isReallyPlaying());
    }

    @Test
    public void stationPlaysItsStream() {
        storeStationsAsRadiopup();
        connect();
        // Choosing a station saves its stream URL first, so the PLAY that follows reads fm.mp3
        // instead of the default.
        callback().onPlayFromMediaId("fm1", null);
        ShadowMediaPlayer player = playerOf(deliver(StreamService.class, "PLAY"));
        assertEquals(DataSource.toDataSource("http://127.0.0.1/fm.mp3"), player.getDataSource());
        assertTrue(player.isReallyPlaying());
    }

    @Test
    public void playResumesTheCurrentPlayer() {
        storePodcasts();
        connect();
        // With nothing played yet, onPlay goes to StreamService, the default current player.
        callback().onPlay();
        deliver(StreamService.class, "PLAY");
        callback().onPlayFromMediaId("a", null);
        ShadowMediaPlayer podcast = playerOf(deliver(PodcastService.class, "PLAY_REMOTE"));
        callback().onPause();
        deliver(PodcastService.class, "STOP");
        assertFalse(podcast.isReallyPlaying());
        // The search play goes to the current player, now PodcastService, as PLAY rather than
        // PLAY_REMOTE, so the paused MediaPlayer resumes instead of restarting; assertSame checks
        // it is the same one.
        callback().onPlayFromSearch("", null);
        assertSame(podcast, playerOf(deliver(PodcastService.class, "PLAY")));
        assertTrue(podcast.isReallyPlaying());
    }

    @Test
    public void pauseAndStopStopOnlyAPlayingPlayer() {
        connect();
        callback().onPause();
        // A pause while nothing plays starts no intent.
        assertNull(shadowOf(app).getNextStartedService());
        callback().onPlayFromMediaId("listenLiveMediaId", null);
        AndroidAutoService stream = deliver(StreamService.class, "PLAY");
        callback().onStop();
        deliver(StreamService.class, "STOP");
        assertNull(ReflectionHelpers.getField(stream, "mediaPlayer"));
        assertFalse(app.isPlaying());
        // A second stop, now that nothing plays, starts nothing.
        callback().onStop();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void jumpsMoveThePodcastWithinIt() {
        storePodcasts();
        connect();
        callback().onPlayFromMediaId("a", null);
        ShadowMediaPlayer player = playerOf(deliver(PodcastService.class, "PLAY_REMOTE"));
        callback().onCustomAction("jumpForward30", null);
        deliver(PodcastService.class, "FORWARD");
        // Forward from 0 gives 30000.
        assertEquals(30000, player.getCurrentPositionRaw());
        callback().onCustomAction("jumpBack30", null);
        deliver(PodcastService.class, "BACKWARD");
        callback().onCustomAction("jumpBack30", null);
        deliver(PodcastService.class, "BACKWARD");
        // Back from 30000 gives 0; a second back would give -30000, and the clamp in jump keeps it
        // at 0.
        assertEquals(0, player.getCurrentPositionRaw());
    }

    @Test
    public void mediaButtonsPlayAndStop() {
        connect();
        // PLAY_PAUSE toggles: it sends PLAY while stopped and STOP once the stream plays.
        assertTrue(callback().onMediaButtonEvent(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN)));
        deliver(StreamService.class, "PLAY");
        assertTrue(callback().onMediaButtonEvent(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN)));
        deliver(StreamService.class, "STOP");
        assertTrue(callback().onMediaButtonEvent(key(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_DOWN)));
        deliver(StreamService.class, "PLAY");
        assertTrue(callback().onMediaButtonEvent(key(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.ACTION_DOWN)));
        deliver(StreamService.class, "STOP");
        // Key-up events and non-media keys return false and start nothing.
        assertFalse(callback().onMediaButtonEvent(key(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_UP)));
        assertFalse(callback().onMediaButtonEvent(key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN)));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void analyticsTrackCarModeAndLockScreen() {
        connect();
        callback().onPlayFromMediaId("listenLiveMediaId", null);
        ((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
        callback().onPlayFromSearch("", null);
        callback().onStop();
        callback().onMediaButtonEvent(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN));
        // Expected are the search play and the stop as android auto, then the media-button toggle
        // as lock screen although car mode is still on; the first play, before car mode, adds no
        // entry. The regex turns "streaming_player action=play source=android auto" into "play
        // android auto".
        assertEquals(List.of("play android auto", "pause android auto", "play lock screen"),
                ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg.replaceAll("\\S+=|streaming_player ", "")).collect(Collectors.toList()));
    }

    @Test
    public void playbackStateFollowsThePlayer() {
        connect();
        callback().onPlayFromMediaId("listenLiveMediaId", null);
        deliver(StreamService.class, "PLAY");
        // Read through the browsing service's controller, this shows that the state StreamService
        // sets reaches the shared session.
        PlaybackStateCompat state = service.mController.getPlaybackState();
        // Playing offers only ACTION_PAUSE and stopped only ACTION_PLAY; state and actions are
        // joined so one assertion checks both.
        assertEquals(PlaybackStateCompat.STATE_PLAYING + " " + PlaybackStateCompat.ACTION_PAUSE, state.getState() + " " + state.getActions());
        callback().onPause();
        deliver(StreamService.class, "STOP");
        state = service.mController.getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_STOPPED + " " + PlaybackStateCompat.ACTION_PLAY, state.getState() + " " + state.getActions());
    }

    @Test
    public void receiverEndsAMediaButtonBroadcastWithAKey() {
        List<Intent> passed = new ArrayList<>();
        IntentFilter lowerPriority = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // Priority -1 places this receiver after those at the default priority 0, so it sees only
        // broadcasts they let through.
        lowerPriority.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passed.add(intent);
            }
        }, lowerPriority, Context.RECEIVER_NOT_EXPORTED);
        // The broadcast is ordered so that an earlier receiver can abort it; one with a key event
        // must not reach the lower receiver.
        app.sendOrderedBroadcast(key(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_DOWN), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(passed.isEmpty());
        // Without EXTRA_KEY_EVENT the broadcast is passed on and reaches the lower receiver once.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, passed.size());
    }
}
