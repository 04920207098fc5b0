/*
 * Checks how AspectRatioImageView measures a 200x100 drawable. One fixed dimension derives the
 * other from the 2:1 ratio, and with both fixed the image fits inside the offered size. Ratio
 * attributes cap the size at fractions of an ancestor found by id. The measure helper builds each
 * view from attributes, places it in a 1000x800 ancestor and measures it with the specs that
 * exactly and atMost make.
 */
package coom.choppa.lifeinsurance;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** Measures a view showing a 200x100 drawable and returns its measured width and height. */
    private static int[] measure(String fixed, String widthRatio, String heightRatio, int widthSpec, int heightSpec) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixedDimension, fixed);
        // Without ratios no ratioViewId is set either, so only the drawable and the specs decide
        // the size.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio)
                    .addAttribute(R.attr.ratioViewId, "@id/root");
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // The ancestor is never measured; its 1000x800 size comes only from its layout params, and
        // the second test's expected bounds are fractions of it.
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.root);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 800));
        ancestor.addView(view);
        view.measure(widthSpec, heightSpec);
        return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void sizesFromTheDrawablesAspectRatio() {
        // The width is given and the height follows, and the other way round.
        assertEquals(300, measure("width", null, null, exactly(300), atMost(1000))[0]);
        // A fixed width of 300 on a 2:1 image gives 300 / 2 = 150 for the height, and a fixed
        // height of 150 gives back 300.
        assertEquals(150, measure("width", null, null, exactly(300), atMost(1000))[1]);
        assertEquals(300, measure("height", null, null, atMost(1000), exactly(150))[0]);
        assertEquals(150, measure("height", null, null, atMost(1000), exactly(150))[1]);
        // Both fixed: the image fits inside 400x300.
        int[] both = measure("width|height", null, null, atMost(400), atMost(300));
        // 400 wide needs only 200 high, within 300, while 300 high would need 600 wide, beyond
        // 400, so the width limits.
        assertEquals(400, both[0]);
        assertEquals(200, both[1]);
    }

    @Test
    public void boundedByAFractionOfTheAncestor() {
        // Half of the 1000x800 ancestor is 500x400, so 500x250 fits.
        int[] bounded = measure("width|height", "0.5", "0.5", atMost(2000), atMost(2000));
        assertEquals(500, bounded[0]);
        assertEquals(250, bounded[1]);
        // A quarter of the height, 200, bounds it first.
        bounded = measure("width|height", "1.0", "0.25", atMost(2000), atMost(2000));
        // The bound is 1000x200; 200 high needs only 400 wide, while 1000 wide would need 500
        // high.
        assertEquals(400, bounded[0]);
        assertEquals(200, bounded[1]);
    }

    @Test
    public void anIdThatNoAncestorHasLeavesTheSizeUnbounded() {
        // The walk passes the window's root, which is not a view, and stops there.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Unlike the helper, only heightRatio is set, and ratioViewId names an id that no ancestor
        // of the content view carries.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixedDimension, "width").addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.ratioViewId, "@id/tracks").build());
        activity.setContentView(view);
        view.measure(exactly(300), atMost(1000));
        // The width stays at the 300 given, so the missing ancestor neither throws nor shrinks the
        // view.
        assertEquals(300, view.getMeasuredWidth());
    }
}
