/*
 * Robolectric tests that open the track info of the only row of an Audio214628 screen. That row is
 * a bundled asset track whose file is missing. setUp writes the saved playlist file before
 * building the activity so the screen starts with it. It then waits for the row to be shown,
 * builds the row's context menu and picks its first entry. Each test checks what that choice leads
 * to.
 */
package com.lanretec.doasholat.carasholat;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The track-info branches that only Audio214628 has, for a bundled track whose file is gone. */
@RunWith(RobolectricTestRunner.class)
public class Audio214628Test {
    private final TestHost host = new TestHost();
    private ActivityController<Audio214628> controller;

    @Before
    public void setUp() throws Exception {
        host.bindable(AudioService.class);
        // The file name and playlist name carry the screen's name, so this playlist does not mix
        // with those of the other screens.
        new Playlist.PlaylistLoader(new Playlist("Audio214628/saved", "saved", new ArrayList<>(Arrays.asList(
                new AudioItem("Missing tone", "missing.ogg", "Gone", AudioItem.Type.ASSET)))))
                .writeFile(host.app, "Audio214628_playlist.json");
        controller = Robolectric.buildActivity(Audio214628.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // Rows are added after setup returns, so the row must be awaited before its context menu
        // can be built.
        host.await(() -> list.getChildCount() > 0);
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        list.getChildAt(0).createContextMenu(menu);
        // the first entry of a row's menu is its track info
        controller.get().onContextItemSelected(menu.getItem(0));
    }

    @Test
    public void itsInfoShowsWithTheTrackTitleAndDescription() {
        // The dialog can exist before its content views do, so the wait covers both.
        host.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Missing tone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        assertEquals("Gone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void aProgressDialogRestoredWithoutItsTrackToastsTheFailure() {
        // Lets the work started by the menu choice in setUp finish before the dialog is shown
        // again.
        host.pump();
        // as the host prepares the progress dialog when it restores it after its track was done
        controller.get().showDialog(3);
        host.pump();
        // With no track waiting for its info, the screen ends the progress dialog with this toast.
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
