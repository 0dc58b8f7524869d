/*
 * Checks how AspectRatioImageView sizes itself from its aspectRatioMode, limitToView and
 * widthRatio attributes, using a 200x100 drawable under the given measure specs.
 */
package com.galnerio.santridigital;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView measure(String mode, int widthSpec, int heightSpec) {
        // Builds attributes with only aspectRatioMode set, for example "width|height".
        return measure(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, mode).build(), widthSpec, heightSpec);
    }

    /**
     * Measures the view with a 200x100 drawable, as the content of an activity's window.
     */
    private static AspectRatioImageView measure(AttributeSet attrs, int widthSpec, int heightSpec) {
        // A set-up activity supplies a window, so the view is measured as attached content.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        activity.setContentView(view);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void bothRatiosFitTheDrawableInsideTheLimits() {
        int limit = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
        AspectRatioImageView view = measure("width|height", limit, limit);
        // The 2:1 drawable fills the 300 limit in width, so the height is 300 / 2 = 150, still
        // inside its own 300 limit.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void theWidthRatioSetsTheHeightFromTheWidth() {
        AspectRatioImageView view = measure("width", View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(400, view.getMeasuredWidth());
        // The exact width of 400 sets the height to 400 * 100 / 200 = 200, below the at-most cap
        // of 1000.
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void aLimitViewThatIsNoAncestorOfTheWindowsViewLeavesTheLimits() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, "width|height")
            .addAttribute(R.attr.limitToView, "@android:id/text1").addAttribute(R.attr.widthRatio, "0.5").build();
        int limit = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
        AspectRatioImageView view = measure(attrs, limit, limit);
        // This is the same 300x150 as with no limit view, so neither the unrelated text1 view nor
        // widthRatio 0.5 changed the 300 limits.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
