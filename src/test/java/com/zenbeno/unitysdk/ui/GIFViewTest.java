/*
 * Checks that GIFView measures itself to fit the space it is offered while keeping the animation's
 * aspect ratio, both when shrinking and when growing.
 */
package com.zenbeno.unitysdk.ui;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.graphics.Movie;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GIFViewTest {
    @Test
    public void animationIsScaledToFitTheSpaceInBothDirections() {
        GIFView view = new GIFView(RuntimeEnvironment.getApplication());
        // The host here decodes no GIF, so the view is given a 100x50 animation.
        Movie movie = mock(Movie.class);
        when(movie.width()).thenReturn(100);
        when(movie.height()).thenReturn(50);
        ReflectionHelpers.setField(view, "mMovie", movie);

        int small = View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.AT_MOST);
        // A 100x50 animation in at most 40x40 scales by 0.4 to 40x20. In exactly 300x300 it scales
        // by 3 to 300x150, so even an exact height yields to the ratio.
        view.measure(small, small);
        assertEquals(40, view.getMeasuredWidth());
        assertEquals(20, view.getMeasuredHeight());
        int large = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(large, large);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
