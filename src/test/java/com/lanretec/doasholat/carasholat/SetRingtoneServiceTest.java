/*
 * Starts SetRingtoneService through TestHost with a bundled track and a sound type, and reads the
 * broadcast that ends the job. A bundled file becomes the default sound of each of three types,
 * with its bytes readable through that default uri. A file that does not exist ends in ERROR.
 */
package com.lanretec.doasholat.carasholat;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String NAME = "com.lanretec.doasholat.carasholat.SetRingtoneService";

    private final TestHost host = new TestHost();
    /**
     * Recorded from construction, so each set call can wait for exactly one more result.
     */
    private final List<Intent> results = host.record(NAME + ".RINGTONE_SET", NAME + ".ERROR");

    private String set(String file, int type) {
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(NAME + ".AUDIO_ITEM", new AudioItem("One", file, "", AudioItem.Type.ASSET))
                .putExtra(NAME + ".AUDIO_FOLDER", "Audio214610")
                .putExtra(NAME + ".RINGTONE_TYPE", type));
        // One more than the results seen so far, so set returns the broadcast its own start
        // caused. Cutting NAME off the action leaves ".RINGTONE_SET" or ".ERROR".
        int expected = results.size() + 1;
        host.await(() -> results.size() == expected);
        return results.get(expected - 1).getAction().substring(NAME.length());
    }

    @Test
    public void aBundledTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION}) {
            assertEquals(".RINGTONE_SET", set("tone1.ogg", type));

            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
            try (InputStream in = host.app.getContentResolver().openInputStream(sound)) {
                // The default uri of the type is read back through the content resolver and must
                // give all 5867 bytes of the stored sound.
                assertEquals(5867, in.readAllBytes().length);
            }
        }
    }

    @Test
    public void aTrackThatCannotBeHadIsAnError() {
        // A file that is not there gives the ERROR result instead of setting a default sound.
        assertEquals(".ERROR", set("missing.ogg", RingtoneManager.TYPE_RINGTONE));
    }
}
