/*
 * Checks custom views and library glue: SlidingPanel, TintableImageView and AspectRatioImageView
 * built from attribute sets, the Glide module that the manifest registers, and the preferences
 * fragment. The attrs helper builds an AttributeSet from attribute ids given as decimal text, each
 * followed by its value, and the views are created against a fully set-up HomeActivity.
 */
package com.calvotia.rezpectordev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest
{
    /**
     * JUnit makes a new instance for each test, so every test gets its own set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

    private AttributeSet attrs(String... pairs)
    {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // Even positions hold an attribute id written as decimal text and odd positions hold its
        // value.
        for (int i = 0; i < pairs.length; i += 2)
            builder.addAttribute(Integer.parseInt(pairs[i]), pairs[i + 1]);
        return builder.build();
    }

    @Test
    public void slidingPanelFadesOverItsDurationAndKeepsItsStateWhenHidden() throws Exception
    {
        // A 120 ms duration attribute, which the hide animation is expected to use.
        SlidingPanel panel = new SlidingPanel(activity, attrs("" + R.attr.duration, "120"));
        panel.setId(7);
        FrameLayout root = new FrameLayout(activity);
        root.addView(panel, 100, 100);
        activity.setContentView(root);
        panel.hide();
        assertEquals(120, panel.getAnimation().getDuration());
        // After 500 ms the 120 ms fade has finished and the panel is gone.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, panel.getVisibility());

        SparseArray<Parcelable> state = new SparseArray<>();
        // Saved state is keyed by view id, so the new panel must carry the same id 7 to pick up
        // GONE.
        root.saveHierarchyState(state);
        SlidingPanel restored = new SlidingPanel(activity, attrs());
        restored.setId(7);
        restored.restoreHierarchyState(state);
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void tintableImageViewTintsFromItsAttribute()
    {
        TintableImageView view = new TintableImageView(activity, attrs("" + R.attr.tint, "#FF00FF00"));
        // The tint attribute is applied as a color filter in SRC_IN mode; with no attribute there
        // is no filter at all.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        assertNull(new TintableImageView(activity, attrs()).getColorFilter());
    }

    @Test
    public void aspectRatioImageViewFitsTheWidthAtTheImageRatio()
    {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs("" + R.attr.fit, "width"));
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        // The width is exactly 400 and the image is 200 by 100, a ratio of 2 to 1, so the height
        // becomes 400 / 2 = 200, within the 1000 cap.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void glideConfigurationIsTheModuleTheManifestRegisters() throws Exception
    {
        // ManifestParser reads the GlideModule entries declared in the manifest; exactly one is
        // expected.
        List<GlideModule> modules = new ManifestParser(activity).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        GlideBuilder builder = new GlideBuilder(activity);
        modules.get(0).applyOptions(activity, builder);
        // decodeFormat is a private field of GlideBuilder, so it is read through reflection.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }

    @Test
    public void preferencesFragmentBuildsAnEmptyScreen()
    {
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        ((HomeActivity) activity).getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        // The fragment sets no preference screen of its own.
        assertNull(fragment.getPreferenceScreen());
    }
}
