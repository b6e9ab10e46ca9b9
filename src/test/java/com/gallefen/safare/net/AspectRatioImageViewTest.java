/*
 * Robolectric tests that measure an AspectRatioImageView and compare the result, as a "WxH"
 * string, with the size expected from a drawable's intrinsic size. view() builds the view from an
 * attribute set the way a layout would. sized() gives a drawable with a fixed intrinsic size.
 * measure() sets the drawable, runs measure with the given specs and formats the measured size.
 * The cases cover each fit mode, a cap taken from a named ancestor, padding, and the fallback to
 * plain ImageView sizing.
 */
package com.gallefen.safare.net;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A view whose attributes come as a layout gives them: name/value pairs of app attrs. */
    private AspectRatioImageView view(String... attrs) {
        AttributeSetBuilder b = Robolectric.buildAttributeSet();
        // Attributes come in name/value pairs, so an odd count throws when it reads the missing
        // value.
        for (int i = 0; i < attrs.length; i += 2) {
            // "padding" is a framework attribute, so it is looked up in the android package; every
            // other name is looked up in the app's own package.
            int id = context.getResources().getIdentifier(attrs[i], "attr",
                    attrs[i].equals("padding") ? "android" : context.getPackageName());
            b.addAttribute(id, attrs[i + 1]);
        }
        return new AspectRatioImageView(context, b.build());
    }

    private static Drawable sized(int w, int h) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(w);
        d.setIntrinsicHeight(h);
        return d;
    }

    private static String measure(View v, Drawable d, int wSpec, int hSpec) {
        ((ImageView) v).setImageDrawable(d);
        v.measure(wSpec, hSpec);
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }

    @Test
    public void fitWidthOrHeightMakesTheOtherSideFollowTheAspect() {
        // A 100x50 drawable with an exact width of 300 scales by 3, so its height follows as 150,
        // which fits under the 1000 limit.
        assertEquals("300x150", measure(view("fitMode", "width"), sized(100, 50),
                makeMeasureSpec(300, EXACTLY), makeMeasureSpec(1000, AT_MOST)));
        // An exact height of 200 scales the same drawable by 4, so the width follows as 400.
        assertEquals("400x200", measure(view("fitMode", "height"), sized(100, 50),
                makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(200, EXACTLY)));
    }

    @Test
    public void fitBothTakesTheSmallerScale() {
        // A 100x100 drawable in 300x200 could scale by 3 for width or by 2 for height, and the
        // smaller, 2, gives 200x200.
        assertEquals("200x200", measure(view("fitMode", "width|height"), sized(100, 100),
                makeMeasureSpec(300, EXACTLY), makeMeasureSpec(200, EXACTLY)));
    }

    @Test
    public void namedAncestorCapsTheBoundsByTheRatios() {
        AspectRatioImageView v = view("fitMode", "width|height", "parentViewId", "@id/contentAdLayout",
                "widthRatio", "0.5", "heightRatio", "0.25");
        FrameLayout frame = new FrameLayout(context);
        frame.setId(R.id.contentAdLayout);
        // The ratios are applied to this layout size. The 100x50 drawable then scales by
        // min(400/100, 100/50) = 2.
        frame.setLayoutParams(new ViewGroup.LayoutParams(800, 400));
        frame.addView(v);
        // Cap 400x100; uncapped it would be 800x400.
        assertEquals("200x100", measure(v, sized(100, 50),
                makeMeasureSpec(800, EXACTLY), makeMeasureSpec(400, EXACTLY)));
    }

    @Test
    public void paddingIsAddedBackToTheMeasuredSize() {
        // Padding of 10px per side leaves 300 of content width. Scaling by 3 gives a content
        // height of 150, and the 20 of vertical padding brings it to 170.
        assertEquals("320x170", measure(view("fitMode", "width", "padding", "10px"), sized(100, 50),
                makeMeasureSpec(320, EXACTLY), makeMeasureSpec(1000, AT_MOST)));
    }

    @Test
    public void noDrawableOrOneWithoutSizeMeasuresAsAPlainImageView() {
        int w = makeMeasureSpec(300, AT_MOST), h = makeMeasureSpec(200, AT_MOST);
        // A null drawable and a ColorDrawable, which has no intrinsic size, must both measure
        // exactly as a stock ImageView does.
        for (Drawable d : new Drawable[] {null, new ColorDrawable(0xff000000)}) {
            assertEquals(measure(new ImageView(context), d, w, h),
                    measure(view("fitMode", "width|height"), d, w, h));
        }
    }
}
