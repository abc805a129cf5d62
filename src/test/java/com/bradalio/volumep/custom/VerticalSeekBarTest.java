/*
 * Checks that touches on a VerticalSeekBar turn their y into progress counted from the bottom, and
 * that each change reaches the listener.
 */
package com.bradalio.volumep.custom;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VerticalSeekBarTest {

    /**
     * x is 20, inside the 40-pixel width; only y matters to the bar.
     */
    private static void touch(SeekBar bar, int action, float y) {
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 20, y, 0));
    }

    @Test
    public void touchAndDragSetProgressFromTheBottom() {
        VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication());
        bar.setMax(10);
        // A height of 200 makes progress = 10 − (int)(10 × y / 200).
        bar.layout(0, 0, 40, 200);
        final List<Integer> heard = new ArrayList<>();
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                heard.add(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // y 160 gives 10 − 8 = 2. y 100 gives 10 − 5 = 5. y −30, above the top, gives 10 −
        // (int)(−1.5) = 10 − (−1) = 11, which SeekBar clamps to the max of 10.
        touch(bar, MotionEvent.ACTION_DOWN, 160);
        assertEquals(2, bar.getProgress());
        touch(bar, MotionEvent.ACTION_MOVE, 100);
        assertEquals(5, bar.getProgress());
        touch(bar, MotionEvent.ACTION_UP, -30);
        assertEquals(10, bar.getProgress());
        assertEquals(List.of(2, 5, 10), heard);
    }
}
