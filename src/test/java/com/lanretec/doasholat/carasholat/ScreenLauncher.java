/*
 * Renders one audio screen to a PNG. It binds the real AudioService and starts the activity named
 * by the screen property. It waits until the list has tracks, then stops and restarts the screen.
 * Finally it draws the decor view into a bitmap, writes it under target and prints the track
 * count.
 */
package com.lanretec.doasholat.carasholat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the screen that -Dscreen names (Audio214610 when none) in the Robolectric host, takes it
 * through its lifecycle and writes it as target/<screen>.png:
 * mvn -q test -Dtest=ScreenLauncher -Dscreen=Audio214610
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {
    @Test
    public void launch() throws Exception {
        String screen = System.getProperty("screen", "Audio214610");
        TestHost host = new TestHost();
        // Bound before the activity is built, so the screen's bindService reaches this service's
        // own binder during setup.
        host.bindable(AudioService.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).setup();
        Activity activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waiting first for a non-empty adapter, then stopping and restarting the screen, shows
        // the list as it stands after the screen comes back. The later wait for children means
        // rows are laid out before drawing.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        controller.pause().stop();
        host.pump();
        controller.restart().start().resume();
        host.await(() -> list.getChildCount() > 0);

        View screenView = activity.getWindow().getDecorView();
        // Sized to the decor view; the class's NATIVE graphics mode is what lets draw put real
        // pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screenView.getWidth(), screenView.getHeight(), Bitmap.Config.ARGB_8888);
        screenView.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there; PNG is lossless, so the quality of 100 does not change the output.
        try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Destroying and pumping lets the screen's teardown reach the service before the summary
        // line is printed.
        controller.pause().stop().destroy();
        host.pump();
        System.out.println(screen + ": " + list.getAdapter().getItemCount() + " tracks, target/" + screen + ".png");
    }
}
