/*
 * Runs the same steps against three PlaylistManager services that share one scheme of actions,
 * extras and broadcasts: load a saved playlist file, expand the shipped track arrays into the
 * current playlist, save it, cancel queued work and read the stored status. Each manager's
 * differently named static helpers are gathered in an M row, so every test body is one loop over
 * MANAGERS. run hands a batch of intents to one service instance while its worker looper is
 * paused, then lets the worker handle them in order and returns the broadcasts as text such as
 * "PLAYLIST_EXPANDED, PLAYLIST_SAVED". Each manager keeps its current playlist in static state, so
 * that state is cleared before and after every test.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the three PlaylistManagers, each started by an intent as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Extra keys use this one prefix for all three managers, while actions and broadcasts start
     * with each manager's own prefix.
     */
    private static final String X = "com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.";

    /** A manager's action prefix and its own static helpers. */
    private record M(Class<? extends IntentService> cls, String prefix, BiFunction<Context, String, Intent> load,
            Consumer<Playlist> set, Supplier<Playlist> get, Function<ContextWrapper, PlaylistStatus> stored,
            Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding)
    {
    }

    /**
     * The three managers name their helpers differently, for example getPrefix against
     * getActionPrefix or readStatus against getStoredStatus, but the tests expect the same
     * behaviour from each.
     */
    private static final M[] MANAGERS = {
        new M(Audioplayer_1586590097_d5bcb56541_PlaylistManager.class,
                Audioplayer_1586590097_d5bcb56541_PlaylistManager.getPrefix(),
                Audioplayer_1586590097_d5bcb56541_PlaylistManager::createLoadIntent,
                Audioplayer_1586590097_d5bcb56541_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1586590097_d5bcb56541_PlaylistManager::getLoadedPlaylist,
                Audioplayer_1586590097_d5bcb56541_PlaylistManager::readStatus,
                Audioplayer_1586590097_d5bcb56541_PlaylistManager::isLoadingOrExpanding,
                Audioplayer_1586590097_d5bcb56541_PlaylistManager::isSavingOrExpanding,
                Audioplayer_1586590097_d5bcb56541_PlaylistManager::isExpanding),
        new M(Audioplayer_1589372118_a47c9368e1_PlaylistManager.class,
                Audioplayer_1589372118_a47c9368e1_PlaylistManager.getActionPrefix(),
                Audioplayer_1589372118_a47c9368e1_PlaylistManager::createLoadIntent,
                Audioplayer_1589372118_a47c9368e1_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1589372118_a47c9368e1_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1589372118_a47c9368e1_PlaylistManager::getStoredStatus,
                Audioplayer_1589372118_a47c9368e1_PlaylistManager::isLoading,
                Audioplayer_1589372118_a47c9368e1_PlaylistManager::isSaving,
                Audioplayer_1589372118_a47c9368e1_PlaylistManager::isExpanding),
        new M(Audioplayer_1590373335_48a5f49981_PlaylistManager.class,
                Audioplayer_1590373335_48a5f49981_PlaylistManager.getActionPrefix(),
                Audioplayer_1590373335_48a5f49981_PlaylistManager::createLoadIntent,
                Audioplayer_1590373335_48a5f49981_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1590373335_48a5f49981_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1590373335_48a5f49981_PlaylistManager::readStatus,
                Audioplayer_1590373335_48a5f49981_PlaylistManager::isLoadingOrExpanding,
                Audioplayer_1590373335_48a5f49981_PlaylistManager::isSavingOrExpanding,
                Audioplayer_1590373335_48a5f49981_PlaylistManager::isExpanding),
    };

    /**
     * Two tracks that differ from the shipped ones, so an expand that replaces them and a load
     * that restores them can each be told apart.
     */
    private static final Playlist PLAYLIST = new Playlist("pl-1", "Hits", "The hits", "Someone", "cover.png",
            "Pop", "Label", "{}", List.of(new AudioItem("One", "http://127.0.0.1/1.mp3", "First", "audio/mpeg"),
                    new AudioItem("Two", "http://127.0.0.1/2.mp3", "Second", "audio/mpeg")));

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts caught by the receiver in run; the list is cleared at the start of each run, so
     * got.get(0) is always the first broadcast of the latest run.
     */
    private final List<Intent> got = new ArrayList<>();

    @Before
    @After
    public void noPlaylist()
    {
        // Clears each manager's static current playlist so no test sees one left by another.
        for (M m : MANAGERS) m.set().accept(null);
    }

    @Test
    public void loadGivesTheSavedPlaylist() throws Exception
    {
        for (M m : MANAGERS)
        {
            // Each manager gets its own file named after its prefix, so the three passes in one
            // test never share a file.
            String file = m.prefix() + "json";
            // An age of 0 keeps the saved timestamp as written.
            saveAged(file, 0);
            assertEquals("PLAYLIST_LOADED", run(m, m.load().apply(app, file)));
            // The first broadcast carries the loaded playlist's id.
            assertEquals("pl-1", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
            assertEquals(tracks(PLAYLIST), tracks(m.get().get()));
        }
    }

    @Test
    public void loadRejectsStaleMissingAndUnnamedFiles() throws Exception
    {
        for (M m : MANAGERS)
        {
            String file = m.prefix() + "json";
            // Allows 3600000 ms, one hour; the same intent is reused for the stale case and the
            // fresh case.
            Intent hourAtMost = m.load().apply(app, file).putExtra(X + "MAX_AGE_MILLISECS", 3600000L);
            // Backdated by 7200000 ms, two hours, the file is older than allowed and is reported
            // as STALE.
            saveAged(file, 7200000L);
            assertEquals("PLAYLIST_NOT_LOADED:STALE", run(m, hourAtMost));
            assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", run(m, m.load().apply(app, "absent")));
            // An empty file name counts as an error, not as a missing file.
            assertEquals("ERROR:ERROR_LOADING", run(m, m.load().apply(app, "")));
            // None of the three failed loads leaves a current playlist.
            assertNull(m.get().get());
            // At 60000 ms, one minute old, the file is within the hour, so the same intent now
            // loads.
            saveAged(file, 60000L);
            assertEquals("PLAYLIST_LOADED", run(m, hourAtMost));
        }
    }

    @Test
    public void expandMakesTheShippedTracksAndSavesThem()
    {
        String shipped = "";
        // The four arrays run in parallel: entry i of each gives one track's title, file,
        // description and type.
        String[][] arrays = {app.getResources().getStringArray(R.array.playlist_titles),
            app.getResources().getStringArray(R.array.playlist_files),
            app.getResources().getStringArray(R.array.playlist_descriptions),
            app.getResources().getStringArray(R.array.playlist_track_types)};
        // Builds the expected tracks in the same line format as tracks(); because the whole
        // expanded list is compared, the arrays must hold exactly three entries.
        for (int i = 0; i < 3; i++)
        {
            shipped += arrays[0][i] + "|" + arrays[1][i] + "|" + arrays[2][i] + "|" + arrays[3][i] + "\n";
        }
        // Pins the first shipped track so a changed resource shows up here and not only as a
        // mismatch further down.
        assertTrue(shipped.startsWith("Track One|android.resource://com.norretia.Alan.Walker.Greatest.Hits/raw/track_1|"));
        for (M m : MANAGERS)
        {
            String file = m.prefix() + "json";
            m.set().accept(PLAYLIST);
            // With SAVE_AFTER_EXPANDING set, an expand sends two broadcasts in this order.
            assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", run(m, expand(m, file)));
            assertEquals("pl-1", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
            Playlist expanded = m.get().get();
            // The expanded playlist holds only the shipped tracks; its two original tracks are
            // gone.
            assertEquals(shipped, tracks(expanded));
            // The expand also hands the same tracks to AudioService's static playlist.
            assertEquals(shipped, tracks(AudioService.playlist));
            // The playlist's own fields survive the expand; only its tracks change.
            assertEquals(List.of("pl-1", "Hits", "The hits", "Someone"),
                    List.of(expanded.id, expanded.name, expanded.description, expanded.author));
            m.set().accept(null);
            // Loading the file that the expand saved gives back the shipped tracks.
            assertEquals("PLAYLIST_LOADED", run(m, m.load().apply(app, file)));
            assertEquals(shipped, tracks(m.get().get()));
            m.set().accept(null);
            // With no current playlist and no file name, the expand ends in ERROR_EXPANDING.
            assertEquals("ERROR:ERROR_EXPANDING", run(m, expand(m, null)));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception
    {
        for (M m : MANAGERS)
        {
            String file = m.prefix() + "json";
            m.set().accept(PLAYLIST);
            assertEquals("PLAYLIST_SAVED", run(m, intent(m, "SAVE", file)));
            // Reads the file back with the loader directly, outside any manager.
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, file);
            assertEquals(tracks(PLAYLIST), tracks(loader.createPlaylist(app)));
            m.set().accept(null);
            // Saving with no current playlist is an error.
            assertEquals("ERROR:ERROR_SAVING", run(m, intent(m, "SAVE", file)));
        }
    }

    @Test
    public void cancelStopsAQueuedLoadOrExpandAndTheStatusQueriesReadTheStoredStatus() throws Exception
    {
        for (M m : MANAGERS)
        {
            String file = m.prefix() + "json";
            saveAged(file, 0);
            // Both intents are queued before the worker runs, so the CANCEL is already waiting
            // when the load is handled, and the load ends as CANCELLED_LOADING.
            assertEquals("ERROR:CANCELLED_LOADING", run(m, m.load().apply(app, file), intent(m, "CANCEL", null)));
            assertNull(m.get().get());
            // The outcome is also written to the stored status, which the stored helper reads
            // back.
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.stored().apply(app));
            m.set().accept(PLAYLIST);
            assertEquals("ERROR:CANCELLED_EXPANDING", run(m, expand(m, file), intent(m, "CANCEL", null)));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.stored().apply(app));
            for (PlaylistStatus s : PlaylistStatus.values())
            {
                // Writes each status straight into the manager's preferences, which are named by
                // the prefix without its last character, under the key STATUS; commit writes it
                // before the queries below read it.
                app.getSharedPreferences(m.prefix().substring(0, m.prefix().length() - 1), 0).edit()
                        .putString("STATUS", s.name()).commit();
                assertEquals(s, m.stored().apply(app));
                boolean expanding = s == PlaylistStatus.EXPANDING;
                // For every manager EXPANDING counts as both loading and saving, while LOADING and
                // SAVING each count only for their own query.
                assertEquals(expanding || s == PlaylistStatus.LOADING, m.loading().test(app));
                assertEquals(expanding || s == PlaylistStatus.SAVING, m.saving().test(app));
                assertEquals(expanding, m.expanding().test(app));
            }
        }
    }

    @Test
    public void aFileThatIsNoPlaylistIsNotLoaded() throws Exception
    {
        for (M m : MANAGERS)
        {
            // Neither plain text nor a JSON object that holds only an id is a playlist.
            for (String junk : new String[] {"no playlist", "{\"id\":\"pl-1\"}"})
            {
                try (OutputStream out = app.openFileOutput("junk", 0))
                {
                    out.write(junk.getBytes(UTF_8));
                }
                // Any NOT_LOADED reason passes, since the test only asks that nothing gets loaded.
                assertTrue(run(m, m.load().apply(app, "junk")).startsWith("PLAYLIST_NOT_LOADED"));
                assertNull(m.get().get());
            }
        }
    }

    private Intent intent(M m, String action, String file)
    {
        // Explicit intent to the manager class; the file name extra may be null, as in the failing
        // expand.
        return new Intent(m.prefix() + "action." + action, null, app, m.cls()).putExtra(X + "FILENAME", file);
    }

    private Intent expand(M m, String file)
    {
        // The expand reads its tracks from four string arrays named by resource id and saves to
        // the given file afterwards.
        return intent(m, "EXPAND", file).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /**
     * Starts the intents as the app does, hands them to one instance of the service while its
     * worker waits, lets the worker handle them, and tells the broadcasts that came back.
     */
    private String run(M m, Intent... intents)
    {
        got.clear();
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                got.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            // The receiver listens for all five broadcasts under this manager's prefix.
            filter.addAction(m.prefix() + "broadcast." + b);
        }
        // A filter with no categories rejects any intent that carries one, so adding the default
        // category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        ServiceController<? extends IntentService> service = Robolectric.buildService(m.cls()).create();
        // IntentService handles intents on its own worker looper; reading its mServiceLooper field
        // gets that looper so it can be paused.
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        // While paused, the worker queues every intent without handling any, which lets a CANCEL
        // arrive before the work it cancels.
        shadowOf(worker).pause();
        for (int i = 0; i < intents.length; i++)
        {
            // Starting through the application records the intent as the app would; it is then
            // taken back off the started-service queue and delivered to this one instance.
            app.startService(intents[i]);
            // Start ids count up from 1, one per intent.
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, i + 1);
        }
        // Handles all queued intents in order on the paused worker.
        shadowOf(worker).idle();
        shadowOf(worker).unPause();
        service.destroy();
        // destroy ends the service; the main looper is then idled so LocalBroadcastManager
        // delivers the broadcasts it posted there.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        List<String> said = new ArrayList<>();
        for (Intent b : got)
        {
            String status = b.getStringExtra(X + "STATUS");
            // Drops the prefix plus the 10 characters of "broadcast." and appends the STATUS extra
            // when present, so prefix + "broadcast.ERROR" with STATUS ERROR_LOADING becomes
            // "ERROR:ERROR_LOADING".
            said.add(b.getAction().substring(m.prefix().length() + 10) + (status == null ? "" : ":" + status));
        }
        return String.join(", ", said);
    }

    /** Saves PLAYLIST to the file as saved ageMillis ago. */
    private void saveAged(String file, long ageMillis) throws Exception
    {
        // The save writes a timestamp into the JSON; subtracting ageMillis from it makes the file
        // look that much older.
        new Playlist.PlaylistLoader(PLAYLIST).save(app, file);
        File saved = app.getFileStreamPath(file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), UTF_8));
        json.put("timestamp", json.getLong("timestamp") - ageMillis);
        Files.write(saved.toPath(), json.toString().getBytes(UTF_8));
    }

    private static String tracks(Playlist playlist)
    {
        String text = "";
        for (AudioItem t : playlist.tracks)
        {
            // One line per track, with title, path, description and type split by |, so whole
            // playlists compare as one string.
            text += t.title + "|" + t.path + "|" + t.description + "|" + t.trackType + "\n";
        }
        return text;
    }
}
