/*
 * Launches the app and prints the activity title, the two text lines of each laid-out row, and the
 * current track with its current and total times. It then draws the window's decor view into an
 * ARGB bitmap and writes it as a PNG. NATIVE graphics mode lets the drawing produce real pixels.
 * The target directory must already exist, because FileOutputStream does not create directories.
 */
package com.galnerio.santridigital;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric (its host here), prints what the screen shows and writes a
 * screenshot to target/screenshot.png. Run it with: mvn -q -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity activity = new AppHost().launch().get();
        System.out.println("Title: " + activity.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + i + ": " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        System.out.println("Track: " + ((TextView) activity.findViewById(R.id.track_title)).getText() + "  "
            + ((TextView) activity.findViewById(R.id.time_current)).getText() + " / "
            + ((TextView) activity.findViewById(R.id.time_total)).getText());
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A zero width or height would make
        // createBitmap throw before anything is drawn.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
