/*
 * Runs every test once per player screen class and drives each screen under Robolectric as a user
 * would: open it, tap or long-press a track, then read the toasts and dialogs that come back.
 * Opening a screen starts services, so open first plays the host for them and then idles the main
 * looper; only then is the track grid filled. idleUntil is the shared wait: it pumps the main
 * looper until a condition holds or five seconds pass. The long-press tests use it to wait out the
 * background details lookup that runs behind the progress dialog.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of both player screens, each screen in turn. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest
{
	/**
	 * Each row holds one screen class, and the name pattern puts that class in each test's label.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Arrays.asList(new Object[][] {
				{ Audioplayer_1589372118_a47c9368e1.class },
				{ Audioplayer_1590373335_48a5f49981.class } });
	}

	private static final String TRACK_2 = "android.resource://com.norretia.Alan.Walker.Greatest.Hits/raw/track_2";

	private final Class<? extends TrackListActivity> screen;

	public PlayerScreenTest(Class<? extends TrackListActivity> screen)
	{
		this.screen = screen;
	}

	/** Plays the host: runs each service that the app started, until none is left. */
	static void runStartedServices() throws Exception
	{
		Intent intent;
		// A service may start more services while it runs; those join the same queue and are run
		// by later passes.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// create and startCommand run the service's lifecycle as the system would; the wait
			// below ends once the service calls stopSelf, or after five seconds.
			ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
			idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
		}
	}

	static void idleUntil(java.util.function.BooleanSupplier done) throws Exception
	{
		// Polls every 5 ms for at most 5000 ms and idles the main looper on each pass so work
		// posted from background threads runs; on timeout it returns quietly and the caller's
		// assertions report the failure.
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5))
		{
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One last idle runs anything posted during the pass that met the condition.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TrackListActivity open() throws Exception
	{
		// setupActivity takes the activity through create, start and resume, which is when it
		// starts its services.
		TrackListActivity activity = Robolectric.setupActivity(screen);
		runStartedServices();
		// Idles again so results the services posted back to the main thread reach the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static RecyclerView tracks(TrackListActivity activity)
	{
		return activity.findViewById(R.id.tracks);
	}

	private static View track(TrackListActivity activity, int position)
	{
		return tracks(activity).getLayoutManager().findViewByPosition(position);
	}

	private static String title(TrackListActivity activity, int position)
	{
		return ((TextView)track(activity, position)).getText().toString();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void opensWithTheExpandedTracksThenTheSavedOnes() throws Exception
	{
		TrackListActivity activity = open();
		// On a 360dp-wide screen the grid shows the three shipped tracks in two columns, and the
		// playlist file has been written by the end of the first open.
		assertEquals(3, tracks(activity).getAdapter().getItemCount());
		assertEquals("Track One", title(activity, 0));
		assertEquals(2, ((GridLayoutManager)tracks(activity).getLayoutManager()).getSpanCount());
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(TrackListActivity.PLAYLIST_FILE).exists());

		activity.finish();
		// A second open, with the playlist file already in place, must still show the same track
		// in the third position.
		TrackListActivity again = open();
		assertEquals("Track Three", title(again, 2));
	}

	@Test
	@Config(qualifiers = "w800dp-h640dp")
	public void wideScreenShowsMoreColumns() throws Exception
	{
		RecyclerView tracks = tracks(open());
		// At 800dp wide the grid uses four columns, against two at 360dp.
		assertEquals(4, ((GridLayoutManager)tracks.getLayoutManager()).getSpanCount());
		// Attached again, the grid keeps its columns.
		ViewGroup parent = (ViewGroup)tracks.getParent();
		parent.removeView(tracks);
		parent.addView(tracks);
		assertEquals(4, ((GridLayoutManager)tracks.getLayoutManager()).getSpanCount());
	}

	@Test
	public void tapPlaysTheTrack() throws Exception
	{
		TrackListActivity activity = open();
		// The shadow media player can only prepare a data source that has media info registered,
		// so track 2's URI is registered before the tap.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(TRACK_2)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		track(activity, 1).performClick();
		// Idling runs whatever the tap posted to the main looper before the player is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.player.isPlaying());
	}

	@Test
	public void tapOnAMissingTrackSaysSo() throws Exception
	{
		TrackListActivity activity = open();
		// Calls playTrack directly with a path that cannot exist, bypassing the grid; the screen
		// must show a toast naming the path and leave no player behind.
		activity.playTrack(new AudioItem("Gone", "file:///nowhere/gone.wav", "", "audio/wav"));
		assertEquals("Unable to play file:///nowhere/gone.wav", ShadowToast.getTextOfLatestToast());
		assertNull(activity.player);
	}

	private static String details(TrackListActivity activity, View track) throws Exception
	{
		// A long press first shows a ProgressDialog while the details are fetched.
		track.performLongClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Waits until the progress dialog is replaced or a toast appears, because a toast is how a
		// failed lookup shows.
		idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || ShadowToast.shownToastCount() > 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog still showing progress means the lookup failed, so null is returned; otherwise
		// the AlertDialog's message is the details text.
		return dialog instanceof ProgressDialog ? null : shadowOf((AlertDialog)dialog).getMessage().toString();
	}

	@Test
	public void longPressShowsTheTrackDetails() throws Exception
	{
		TrackListActivity activity = open();
		DataSource source = DataSource.toDataSource(activity, Uri.parse(TRACK_2));
		// The metadata is registered on the same data source the screen reads for track 2, so the
		// retriever returns these values.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hits");
		String details = details(activity, track(activity, 1));
		// The message must hold one line per field and end with the file line that names the
		// track's URI.
		assertTrue(details, details.contains("Album: Hits\n") && details.contains("Artist: The Band\n") && details.endsWith("File: " + TRACK_2));
		assertEquals("Track Two", shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void longPressOnAStreamShowsBlankDetails() throws Exception
	{
		TrackListActivity activity = open();
		// A remote stream has no registered metadata, so the album field comes out empty while the
		// file line still names the stream.
		activity.showTrackDetails(new AudioItem("Live", "http://127.0.0.1:9/live.mp3", "", "audio/mpeg"));
		idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		String details = shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getMessage().toString();
		assertTrue(details, details.contains("Album: \n") && details.endsWith("File: http://127.0.0.1:9/live.mp3"));
	}

	@Test
	public void longPressOnAnUnreadableTrackSaysSo() throws Exception
	{
		TrackListActivity activity = open();
		// The retriever throws for track 2, so the details lookup fails and only the toast is
		// shown.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(activity, Uri.parse(TRACK_2)), new IllegalArgumentException());
		assertNull(details(activity, track(activity, 1)));
		assertEquals("Unable to get the track's details", ShadowToast.getTextOfLatestToast());
	}
}
