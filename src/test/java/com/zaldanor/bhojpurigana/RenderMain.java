/*
 * Renders the launcher screen to an image in a fixed order: the activity is set up and made
 * visible first so its service starts are queued, then the queue is drained, then the main looper
 * is idled, then the drawing is done. Draining before drawing lets the grid show whatever the
 * services posted back.
 */
package com.zaldanor.bhojpurigana;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a regular test (the name matches no Surefire include pattern): starts the launcher screen,
 * plays the host by running the PlaylistManager services the screen starts, and draws the screen
 * with its track grid to a PNG for a person to look at.
 *   mvn -q test -Dtest=RenderMain -Dsurefire.failIfNoSpecifiedTests=false -Drender.png=/tmp/main.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RenderMain {
    @Test
    public void render() throws Exception {
        AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class).setup().visible().get();
        // Asks for the next queued start on each pass, so starts queued while an intent is handled
        // are also run, until the queue is empty.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent().destroy();
            // Runs main-thread work the service posted before the next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Still needed when no service was started, to flush layout and posts from activity setup.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws if the laid-out decor view has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The default is resolved against the working directory.
        String out = System.getProperty("render.png", "target/main.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Rendered " + root.getWidth() + "x" + root.getHeight() + " to " + out);
    }
}
