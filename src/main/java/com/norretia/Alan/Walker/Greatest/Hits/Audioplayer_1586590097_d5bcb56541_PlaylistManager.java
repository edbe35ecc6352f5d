/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one queued intent
 * at a time, and reports each result through local broadcasts. Each step records its progress with
 * setStatus, which keeps an in-memory copy and also writes the status to private shared
 * preferences, so the static helpers can read it without a service instance. The current playlist
 * lives in a static field that outlives service instances: a load or an expand replaces it, and
 * expand and save read it, so expand or save needs a loaded or seeded playlist first. A cancel
 * intent is handled in onStartCommand on the main thread, where it flags the service, cancels the
 * running loader or builder and stops the service.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586590097_d5bcb56541_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistIo;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so it survives the service being destroyed and recreated between intents.
     */
    private static Playlist loadedPlaylist;

    /**
     * broadcastError and the not-loaded broadcast read this field, so setStatus must run before
     * they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audioplayer_1586590097_d5bcb56541_PlaylistManager() {
        super("Audioplayer_1586590097_d5bcb56541_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fname) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1586590097_d5bcb56541_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fname);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or hits an IO error. Example: with
     * maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms ago, the age exceeds the limit, so
     * the status becomes STALE and null is returned. A negative age (timestamp after now) is
     * rejected unless maxAgeMillis <= 0. A cancelled or failed loader leaves the status at
     * LOADING.
     */
    private Playlist loadPlaylist(String fname, long maxAgeMillis) {
        Playlist playlist = null;
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // The time is taken before load(), so the time spent loading does not add to the
                // age.
                long now = System.currentTimeMillis();
                playlistIo.load(this, fname);
                if (!playlistIo.isCancelled()) {
                    if (!playlistIo.hasFailed()) {
                        long ageMillis = now - playlistIo.timestamp;
                        if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                            playlist = playlistIo.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);

                            // AudioService receives the playlist here, before onHandleIntent
                            // checks for cancellation, so it can get a playlist whose load is
                            // later reported as cancelled.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getPrefix() {
        return "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1586590097_d5bcb56541.PlaylistManager.";
    }

    /**
     * Lets other code seed the shared playlist, so that a later expand or save intent has
     * something to work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1586590097_d5bcb56541_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails with ERROR_SAVING before any storage is
     * touched. On success the status goes SAVING, then SAVED, followed by a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String fname) {
        if (playlist == null || fname == null || "".equals(fname)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fname, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistIo = new Playlist.PlaylistLoader(playlist);
        if (playlistIo != null) {
            try {
                playlistIo.save(this, fname);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fname);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fname, null);
            }
        }
    }

    /**
     * Updates the field and the preference together, so the status readers and broadcastError
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fname) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1586590097_d5bcb56541_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fname);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the new status is on disk before the worker moves to its
     * next step.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status comes from the field, so receivers learn which step failed. The filename and id
     * are added only when non-null.
     */
    private void broadcastError(String fname, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fname != null) {
            intent.putExtra(EXTRA_FILENAME, fname);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the stored status and not the field, so they work from any ContextWrapper
     * without a running service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The broadcaster has to be set up here because every handler sends through it, and onCreate
     * runs before any intent is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled by setting its cancelState field directly, while the builder has
        // its own cancel().
        if (status != PlaylistStatus.SAVING  // Don't try to cancel if we're currently saving
                && playlistIo != null
                && (playlistIo.isPending() || playlistIo.isRunning()) ) {
            playlistIo.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, and intents are queued so only one runs at a time. Each branch
     * sets a starting status and then a final one.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fname = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is 1000*60*60*24 = 86,400,000 ms, i.e. one day.
                // createLoadIntent always passes 0.
                long maxAgeMillis = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60L*60L*24L);
                if (fname == null || "".equals(fname)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fname, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fname, maxAgeMillis);

                // Only report the result if loading has not been cancelled.
                if (!cancelled && (playlistIo == null || !playlistIo.isCancelled())
                               && (expander == null   || !expander.isCancelled())) {
                    // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                    // when the loader cancelled or failed by itself.
                    if (playlist == null) {
                        Intent data = new Intent();
                        data.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        data.addCategory(Intent.CATEGORY_DEFAULT);
                        data.putExtra(EXTRA_STATUS, status.name());
                        data.putExtra(EXTRA_FILENAME, fname);
                        broadcaster.sendBroadcast(data);
                    } else {
                        if (playlist != null) {
                            Intent data = new Intent();
                            data.setAction(Audioplayer_1586590097_d5bcb56541_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            data.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only when the load is reported as
                            // successful.
                            loadedPlaylist = playlist;
                            data.putExtra(EXTRA_FILENAME, fname);
                            data.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(data);
                        }
                    }
                } else {
                    // Sets CANCELLED_LOADING even when loadPlaylist had already set FRESH and
                    // passed the playlist to AudioService.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fname, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding builds a new playlist from the loaded one, so with nothing loaded this
                // branch goes straight to ERROR_EXPANDING.
                Playlist oldPlaylist = loadedPlaylist;

                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    Playlist expandedPlaylist = null;

                    // All four ids must name string-array resources. 0 is not a valid resource id,
                    // so getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descripsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // "".equals(null) is false, so a missing filename still reads the save flag.
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before the build starts skips the resource reads
                    // completely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the old id, name, description, author, genre
                            // and settings, and appends tracks from the four resource arrays.
                            this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descrips = resources.getStringArray(descripsResId);
                                String[] types = resources.getStringArray(typesResId);
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.genre = oldPlaylist.genre;
                                expander.settings = oldPlaylist.settings;

                                expandedPlaylist = expander
                                        .addTracks(files, titles, descrips, types)
                                        .build();
                            }
                        }
                    }
                    // If no builder was created, expandedPlaylist is still null and the result is
                    // ERROR_EXPANDING. A builder that was cancelled mid-build gives
                    // CANCELLED_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent data = new Intent();
                                data.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                data.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the shared playlist here means a later save intent
                                // writes the expanded version.
                                loadedPlaylist = expandedPlaylist;
                                data.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(data);
                            }
                            // Saving comes after the expanded broadcast, so the status moves on
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // No playlist is loaded, so neither a filename nor an id is included in the
                    // error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and replaces it with ERROR_SAVING if the loaded
                // playlist or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect at once, even while
     * an earlier intent is still being handled. The cancel intent still passes to the superclass
     * and reaches onHandleIntent, where its branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistIo != null) {
                    playlistIo.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Name of the private preferences file that holds the status under PREF_STATUS.
     */
    private static final String PREFS = "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1586590097_d5bcb56541.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1586590097_d5bcb56541.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1586590097_d5bcb56541.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1586590097_d5bcb56541.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1586590097_d5bcb56541.PlaylistManager.action.CANCEL";

    /**
     * Action strings for the local broadcasts sent through LocalBroadcastManager, so only
     * receivers in this app get them.
     */
    static final String BROADCAST_ERROR = "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1586590097_d5bcb56541.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1586590097_d5bcb56541.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1586590097_d5bcb56541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1586590097_d5bcb56541.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.norretia.Alan.Walker.Greatest.Hits.Audioplayer_1586590097_d5bcb56541.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = "com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Non-private so receivers can read the status and playlist id from the broadcasts.
     */
    static final String EXTRA_STATUS = "com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.PLAYLIST_ID";

    // Resource ids of the string arrays used when expanding the loaded playlist.
    private static final String EXTRA_FILES_RES_ID = "com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norretia.Alan.Walker.Greatest.Hits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
