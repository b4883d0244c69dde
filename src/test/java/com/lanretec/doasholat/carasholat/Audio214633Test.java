/*
 * Robolectric test that saves a one-track playlist for an Audio214633 screen and starts the
 * screen. It asks for the info of a bundled track whose file cannot be opened, and waits for the
 * toast that names it.
 */
package com.lanretec.doasholat.carasholat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The branch that only Audio214633 has. */
@RunWith(RobolectricTestRunner.class)
public class Audio214633Test {
    @Test
    public void theTrackInfoOfABundledTrackThatCannotBeOpenedNamesTheTrackInAToast() throws Exception {
        TestHost host = new TestHost();
        host.bindable(AudioService.class);
        // The description is empty, so the toast carries only the track's title.
        Playlist saved = new Playlist("Audio214633/saved", "saved", new ArrayList<>(Arrays.asList(
                new AudioItem("Missing tone", "missing.ogg", "", AudioItem.Type.ASSET))));
        new Playlist.PlaylistLoader(saved).writeFile(host.app, "Audio214633_playlist.json");
        Activity activity = Robolectric.buildActivity(Audio214633.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        host.await(() -> list.getChildCount() > 0);

        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(0).createContextMenu(menu);
        activity.onContextItemSelected(menu.getItem(0));
        // Builds the expected text from the same format string the screen uses, with the title as
        // its argument.
        String toast = activity.getString(R.string.no_track_info, "Missing tone");
        // The toast comes after background work, so it is awaited rather than checked at once.
        host.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }
}
