/*
 * Starts the player activity under Robolectric screen qualifiers and reads the span count of its
 * track list's GridLayoutManager. It reads once after setup and, on request, again after the list
 * is detached and reattached. A large landscape screen must get more than 2 columns, the same
 * number each time, and a normal landscape screen exactly 2.
 */
package com.teldedor.laguletto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The player's grid, whose columns come near the width they would have upright.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Idling the main looper lets layout finish before the span is read. attachAgain removes the
     * list and adds it back to the same parent. Each call builds and destroys its own activity.
     */
    private int spanCount(boolean attachAgain) {
        ActivityController<Audioplayer_1596191597_cb6d3d4cb7> controller =
                Robolectric.buildActivity(Audioplayer_1596191597_cb6d3d4cb7.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = controller.get().findViewById(R.id.track_list);
        if (attachAgain) {
            ViewGroup parent = (ViewGroup) list.getParent();
            parent.removeView(list);
            parent.addView(list);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int spanCount = ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
        controller.destroy();
        return spanCount;
    }

    private int spanCount() {
        return spanCount(false);
    }

    @Test
    @Config(qualifiers = "large-land")
    public void largeScreenHeldSidewaysHasMoreColumnsEachTimeItIsAttached() {
        int spanCount = spanCount();
        assertTrue(spanCount > 2);
        assertEquals(spanCount, spanCount(true));
    }

    @Test
    @Config(qualifiers = "normal-land")
    public void smallerScreenKeepsTheGivenSpan() {
        assertEquals(2, spanCount());
    }
}
