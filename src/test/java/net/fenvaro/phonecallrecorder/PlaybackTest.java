/*
 * Exercises the playback dialog opened from a recordings list of the launcher activity: play,
 * pause, seek, completion, restore after recreation, favorite, rename, delete and dial. setUp
 * stores one recording row with a tiny file, tells the shadow media player that file lasts 3000
 * ms, starts the activity and taps the recording, so each test begins with the dialog's view in
 * dialog. Playback time moves only when a test idles the main looper for a set span, which keeps
 * the progress checks repeatable.
 */
package net.fenvaro.phonecallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.tools.phone.automatic.callrecorder.R;

import java.io.File;
import java.time.Duration;

import net.fenvaro.phonecallrecorder.data.PhoneCallRecordDBHelper;
import net.fenvaro.phonecallrecorder.ui.AllRecordedSection;
import net.fenvaro.phonecallrecorder.ui.FavoriteSection;
import net.fenvaro.phonecallrecorder.ui.RecordedPlaybackDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private ActivityController<LauncherActivity> controller;
    private LauncherActivity activity;
    private long id;
    private String path;
    private View dialog;

    @Before
    public void setUp() throws Exception {
        // The shadow media player takes the length from the media info registered below, not from
        // these two bytes.
        id = TestSupport.addRecording("morning", System.currentTimeMillis(), "5551", false, null, new byte[] { 1, 2 });
        try (Cursor row = TestSupport.app().getContentResolver().query(PhoneCallRecordDBHelper.RecordColumns.CONTENT_URI,
                new String[] { "file_path" }, null, null, null)) {
            row.moveToFirst();
            path = row.getString(0);
        }
        // MediaInfo(3000, 0) gives a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        activity = controller.get();
        dialog = openDialog(AllRecordedSection.class);
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        TestSupport.resetSingletons();
    }

    private RecyclerView list(Class<?> section) {
        // Finds the section's fragment among those attached and returns its list; throws if none
        // is attached.
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (section.isInstance(f)) {
                return (RecyclerView) f.getView().findViewById(R.id.listView);
            }
        }
        throw new AssertionError();
    }

    /** Taps the first recording of the section and returns the playback dialog's view. */
    private View openDialog(Class<?> section) throws Exception {
        RecyclerView list = list(section);
        // One recording gives two items, with the recording at position 1, which is the one tapped
        // below.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Measuring and laying out the list creates the view holders that
        // findViewHolderForAdapterPosition returns; without them the call gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return playbackDialog().getView();
    }

    private RecordedPlaybackDialog playbackDialog() {
        return (RecordedPlaybackDialog) activity.getSupportFragmentManager().findFragmentByTag("playback");
    }

    private void tap(int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void advance(long ms) {
        // Moves the main looper's clock forward by ms, running the progress updates and playback
        // posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private int indicatorLevel() {
        // In these tests level 1 means playing and level 0 stopped or paused.
        return ((ImageView) dialog.findViewById(R.id.playback_indicator)).getDrawable().getLevel();
    }

    private String storedName() {
        try (Cursor row = TestSupport.app().getContentResolver().query(PhoneCallRecordDBHelper.RecordColumns.CONTENT_URI,
                new String[] { "file_name" }, "_id = ?", new String[] { String.valueOf(id) }, null)) {
            // Null once the row has been deleted.
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Test
    public void playShowsProgressPausesSeeksAndResumes() {
        assertEquals("morning", ((TextView) dialog.findViewById(R.id.item_title)).getText().toString());
        tap(R.id.playback_indicator);
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.playback_progress);
        // The bar's maximum is the 3000 ms duration.
        assertEquals(3000, seekBar.getMax());
        assertEquals(1, indicatorLevel());
        advance(1000);
        // Checks at least 800 after advancing 1000, leaving slack for updates that land at
        // intervals.
        assertTrue(seekBar.getProgress() >= 800);
        // The right-hand part of the time label is the total length as hours, minutes and seconds.
        assertTrue(((TextView) dialog.findViewById(R.id.playing_duration)).getText().toString().endsWith("/00:00:03"));

        tap(R.id.playback_indicator);
        assertEquals(0, indicatorLevel());
        int paused = seekBar.getProgress();
        advance(1000);
        assertEquals(paused, seekBar.getProgress());

        // Calls the dialog's seek listener directly as a user drag to 2500 ms; resuming afterwards
        // plays on from that point.
        playbackDialog().onProgressChanged(seekBar, 2500, true);
        tap(R.id.playback_indicator);
        advance(200);
        assertTrue(seekBar.getProgress() >= 2500);
    }

    @Test
    public void aRestoredDialogShowsItsRecordingAndPlaysIt() {
        // Recreation builds a new activity with a restored dialog fragment, so activity and dialog
        // must be fetched again.
        controller.recreate();
        activity = controller.get();
        dialog = playbackDialog().getView();
        assertEquals("morning", ((TextView) dialog.findViewById(R.id.item_title)).getText().toString());
        tap(R.id.playback_indicator);
        assertEquals(1, indicatorLevel());
    }

    @Test
    public void completionLetsTheNextTapPlayAgain() {
        tap(R.id.playback_indicator);
        // 4000 ms runs past the 3000 ms duration, so the player completes.
        advance(4000);
        assertEquals(0, indicatorLevel());
        // After completion the label shows only the total length.
        assertEquals("00:00:03", ((TextView) dialog.findViewById(R.id.playing_duration)).getText().toString());
        tap(R.id.playback_indicator);
        assertEquals(1, indicatorLevel());
        advance(1000);
        // Below 2000 after 1000 ms shows the replay started from the beginning rather than from
        // the end.
        assertTrue(((SeekBar) dialog.findViewById(R.id.playback_progress)).getProgress() < 2000);
    }

    @Test
    public void favoriteIsStoredAndShownOnTheFavoritesPage() throws Exception {
        // Favoriting shows the recording on the favorites page with the same two-item count;
        // unfavoriting empties it completely, so the extra item appears only when there are rows.
        tap(R.id.favorite_indicator);
        RecyclerView favorites = list(FavoriteSection.class);
        TestSupport.waitUntil(() -> favorites.getAdapter() != null && favorites.getAdapter().getItemCount() == 2);
        tap(R.id.favorite_indicator);
        TestSupport.waitUntil(() -> favorites.getAdapter().getItemCount() == 0);
    }

    private AlertDialog rename(String name) {
        tap(R.id.edit);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.edit_change_name)).setText(name);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return prompt;
    }

    @Test
    public void renameStoresTheNewNameAndIgnoresAnEmptyOne() {
        // An empty name leaves the stored name unchanged.
        rename("");
        assertEquals("morning", storedName());
        rename("with the bank");
        assertEquals("with the bank", storedName());
        assertEquals("with the bank", ((TextView) dialog.findViewById(R.id.item_title)).getText().toString());
    }

    @Test
    public void deleteAfterConfirmingRemovesRowFileAndDialog() throws Exception {
        // Cancelling the confirmation keeps the row.
        tap(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("morning", storedName());

        tap(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the deletion finish before the row, file, dialog and list are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(storedName());
        assertFalse(new File(path).exists());
        assertNull(playbackDialog());
        RecyclerView all = list(AllRecordedSection.class);
        TestSupport.waitUntil(() -> all.getAdapter().getItemCount() == 0);
    }

    @Test
    public void phoneButtonOpensTheDialer() {
        tap(R.id.phone);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the recording's number as a tel: URI.
        assertEquals("tel:5551", dial.getDataString());
    }
}
