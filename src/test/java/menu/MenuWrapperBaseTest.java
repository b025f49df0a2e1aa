/*
 * Robolectric tests of three helpers: MenuWrapperBase caching one wrapper per menu item and
 * dropping wrappers by group or id, ResourceCompatUtils reading a drawable and color state lists
 * out of a styled-attribute array, and the shared Interpolators mapping 0 to 0 and 1 to 1. Each
 * test builds its own objects; only the application context is shared.
 */
package menu;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import android.animation.TimeInterpolator;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;

import animation.Interpolators;

import it.dm.dmgo.R;
import it.dm.dmgo.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import resources2.ResourceCompatUtils;

@RunWith(RobolectricTestRunner.class)
public class MenuWrapperBaseTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void wrappersAreCachedPerItemAndRemovedByGroupOrId() {
        // An empty anonymous subclass is enough here, since the test only calls wrapMenuItem and
        // the two removal methods.
        MenuWrapperBase wrappers = new MenuWrapperBase(app) { };
        MenuBuilder menu = new MenuBuilder(app);
        MenuItem first = menu.add(1, 10, 0, "a");
        MenuItem second = menu.add(1, 11, 0, "b");
        // Ids 10 and 11 share group 1 while 12 sits in group 2, so removing group 1 must leave
        // only the third item's wrapper cached.
        MenuItem third = menu.add(2, 12, 0, "c");

        MenuItem wrapped = wrappers.wrapMenuItem(first);
        assertTrue(wrapped instanceof MenuItemWrapperICS);
        // Same instance on a second call proves the wrapper comes from the cache rather than being
        // built again.
        assertSame(wrapped, wrappers.wrapMenuItem(first));
        MenuItem wrappedSecond = wrappers.wrapMenuItem(second);
        MenuItem wrappedThird = wrappers.wrapMenuItem(third);

        wrappers.removeItemsByGroup(1);
        // After group 1 is removed, its items get fresh wrappers, while group 2's wrapper is still
        // the cached one.
        assertNotSame(wrapped, wrappers.wrapMenuItem(first));
        assertNotSame(wrappedSecond, wrappers.wrapMenuItem(second));
        assertSame(wrappedThird, wrappers.wrapMenuItem(third));

        // Removing id 12 alone drops the last cached wrapper, so the third item is wrapped anew.
        wrappers.removeItemById(12);
        assertNotSame(wrappedThird, wrappers.wrapMenuItem(third));
    }

    @Test
    public void resourcesPreferAppCompatForAReference() {
        // A fully set-up activity is needed so the attributes below resolve against the activity's
        // theme.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Index 0 is a drawable reference and index 1 a color, both expected to load; index 2 is
        // expected to give no color state list.
        TypedArray attrs = activity.obtainStyledAttributes(new int[]{
                androidx.appcompat.R.attr.selectableItemBackground, android.R.attr.textColorPrimary,
                R.attr.layout_constraintBaseline_creator});
        assertTrue(ResourceCompatUtils.loadDrawable(activity, attrs, 0) != null);
        ColorStateList colors = ResourceCompatUtils.loadColorStateList(activity, attrs, 1);
        assertTrue(colors != null && colors.getDefaultColor() != Color.TRANSPARENT);
        assertTrue(ResourceCompatUtils.loadColorStateList(activity, attrs, 2) == null);
        // The typed array must be recycled once all three indices have been read.
        attrs.recycle();
    }

    @Test
    public void interpolatorsRunFromStartToEnd() {
        for (TimeInterpolator interpolator : new TimeInterpolator[]{Interpolators.linearInterpolator,
                Interpolators.fastOutSlowInInterpolator, Interpolators.fastOutLinearInInterpolator, Interpolators.linearOutSlowInInterpolator,
                Interpolators.decelerateInterpolator}) {
            // The 0.01 tolerance allows for floating-point error instead of demanding exactly 0
            // and 1 at the ends.
            assertTrue(Math.abs(interpolator.getInterpolation(0f)) < 0.01f);
            assertTrue(Math.abs(interpolator.getInterpolation(1f) - 1f) < 0.01f);
        }
        assertTrue(Interpolators.fastOutSlowInInterpolator instanceof FastOutSlowInInterpolator);
    }
}
