/*
 * Uses AppHost to wire the app's services before the launcher activity is built, so the
 * bindService calls made during setup reach the services it created. Once setup returns, settle
 * delivers the start intents the launch queued and idles the main looper until nothing is left.
 * The test then reads the views the settled screen holds and draws its window into an image file.
 */
package com.mivorio.dev137436.app336974;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does: launches the manifest's MAIN/LAUNCHER activity, lets it settle,
 * prints what the screen shows and writes a screenshot to target/app-start.png.
 * Run it with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // Takes the launcher from the manifest instead of naming a class, so the test follows
        // whichever activity the manifest declares.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the views read below exist
        // and are attached.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Settling after setup runs the services the launch started, so the now-playing line
        // reflects what they produced.
        host.settle();

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Toolbar: " + ((android.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are its children, so rows below the 360x640dp
        // screen are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.row_description)).getText()
                    + (row.isSelected() ? " (current)" : ""));
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + " " + ((TextView) activity.findViewById(R.id.time_current)).getText());

        View screen = activity.getWindow().getDecorView();
        // Idles once more so pending layout and drawing posts run and the decor view has its final
        // size before the bitmap is sized from it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // At xhdpi, twice the dp size, the 360x640dp window is about 720x1280 pixels, which at 4
        // bytes per ARGB_8888 pixel comes to about 3.7 MB.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
