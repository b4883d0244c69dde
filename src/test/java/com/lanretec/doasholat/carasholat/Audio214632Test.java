package com.lanretec.doasholat.carasholat;

import static org.junit.Assert.assertEquals;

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

/** What only Audio214632 does. */
@RunWith(RobolectricTestRunner.class)
public class Audio214632Test {
    private final TestHost host = new TestHost();

    // a stream server without a 7.html page (HTTP 404) is not remembered: each try fails with a toast
    @Test
    public void aStreamPageThatIsNotServedFailsEachTimeWithAToast() throws Exception {
        host.bindable(AudioService.class);
        String stream = host.serve("/stream", "audio/mpeg", new byte[0], 0);
        Playlist saved = new Playlist("Audio214632/saved", "saved", new ArrayList<>(Arrays.asList(
                new AudioItem("Stream", stream, "", AudioItem.Type.LIVE))));
        new Playlist.PlaylistLoader(saved).writeFile(host.app, "Audio214632_playlist.json");
        Activity activity = Robolectric.buildActivity(Audio214632.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        host.await(() -> list.getChildCount() > 0);

        for (int time = 0; time < 2; time++) {
            ShadowToast.reset();
            ContextMenuBuilder menu = new ContextMenuBuilder(activity);
            list.getChildAt(0).createContextMenu(menu);
            // the first item of the row menu is the track info
            activity.onContextItemSelected(menu.getItem(0));
            host.await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
        host.close();
    }
}
