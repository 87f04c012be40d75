/*
 * Checks how VideoStreamsView lays out its two children (the remote video filling the view, the
 * local preview in a box) and that clearing and then initialising again leaves exactly two
 * children.
 */
package com.gardavik.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoStreamsViewTest {
    static String bounds(View v) {
        return v.getLeft() + "," + v.getTop() + "," + v.getRight() + "," + v.getBottom();
    }

    @Test
    public void placesRemoteVideoOverTheViewAndLocalPreviewInItsBox() {
        VideoStreamsView view = new VideoStreamsView(RuntimeEnvironment.getApplication());
        view.init(RuntimeEnvironment.getApplication());
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY));
        // The view is placed at top 100, but the children's bounds are relative to it, so the
        // remote video is 0,0,1000,2000.
        view.layout(0, 100, 1000, 2100);
        assertEquals("0,0,1000,2000", bounds(view.getChildAt(0)));
        // The preview box is 250 by 440, 10 px from the right edge and 20 px from the top.
        assertEquals("740,20,990,460", bounds(view.getChildAt(1)));
        // The preview starts mirrored and the remote video does not.
        assertEquals(-1f, view.getChildAt(1).getScaleX(), 0);
        assertEquals(1f, view.getChildAt(0).getScaleX(), 0);

        view.clear();
        view.init(RuntimeEnvironment.getApplication());
        assertEquals(2, view.getChildCount());
    }
}
