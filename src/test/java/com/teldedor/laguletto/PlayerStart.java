/*
 * Builds the activity named by the player system property, 1597 unless it is 1621, and waits
 * through AndroidHost until the track list has rows. It prints each row's title, then draws the
 * window's decor view into an ARGB_8888 bitmap and saves it as a PNG under target. Native graphics
 * mode makes the drawing produce real pixels.
 */
package com.teldedor.laguletto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Not a test: starts the player activity named by -Dplayer (1597 or 1621) in Robolectric as Android
 * would, prints the titles of the tracks on screen and writes a picture of the window to
 * target/player-NNNN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerStart {

    @Test
    public void start() throws IOException {
        String player = System.getProperty("player", "1597");
        Class<? extends PlayerActivity> activity = player.equals("1621")
                ? Audioplayer_1596191621_e525cc7d9e.class : Audioplayer_1596191597_cb6d3d4cb7.class;
        PlayerActivity started = Robolectric.buildActivity(activity).setup().get();
        RecyclerView list = started.findViewById(R.id.track_list);
        new AndroidHost().await(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText());
        }
        View window = started.getWindow().getDecorView();
        // The bitmap matches the decor view's size after setup and the wait. PNG is lossless, so
        // the quality value 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/player-" + player + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
