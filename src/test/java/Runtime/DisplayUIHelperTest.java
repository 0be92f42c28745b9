/*
 * Runs under Robolectric against a launched ExampleActivity and checks DisplayUIHelper through its
 * visible effects on the real window, insets controller and support action bar. Each test starts
 * from the activity's own helper, which has already applied ExampleActivity.SCREEN_MODE in
 * onCreate. The private readers idle the main looper before reading insets or bar state, so queued
 * main-thread work finishes first. The other readers pull display options, the bar background and
 * the toolbar.
 */
package Runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DisplayUIHelperTest {

    /**
     * Rebuilt before every test by launch, so no test sees another's changes to the window or bar.
     */
    private ExampleActivity activity;
    private DisplayUIHelper helper;
    private ActionBar bar;

    @Before
    public void launch() {
        // setup() drives the activity through create, start and resume, so onCreate has already
        // run and the helper exists.
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The activity's own helper, read from its package-visible field, so every call acts on
        // this activity's window.
        helper = activity.displayUIHelper;
        bar = activity.getSupportActionBar();
    }

    /**
     * True only when all inset types in the mask are visible, as WindowInsets.isVisible defines
     * it.
     */
    private boolean visible(int types) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getWindow().getDecorView().getRootWindowInsets().isVisible(types);
    }

    private int swipeBehavior() {
        return activity.getWindow().getInsetsController().getSystemBarsBehavior();
    }

    private boolean showing() {
        shadowOf(Looper.getMainLooper()).idle();
        return bar.isShowing();
    }

    /**
     * True when any bit of the mask is set, so with a two-bit mask a false result means both bits
     * are clear.
     */
    private boolean hasOption(int option) {
        return (bar.getDisplayOptions() & option) != 0;
    }

    /**
     * Reads the container's private mBackground by reflection; the cast fails if the background is
     * not a ColorDrawable.
     */
    private int barColor() {
        View container = activity.findViewById(androidx.appcompat.R.id.action_bar_container);
        return ((ColorDrawable) ReflectionHelpers.getField(container, "mBackground")).getColor();
    }

    /**
     * AppCompat's action_bar view is the Toolbar, so its logo and navigation icon can be read
     * directly.
     */
    private Toolbar toolbar() {
        return activity.findViewById(androidx.appcompat.R.id.action_bar);
    }

    @Test
    public void screenModeShowsEachBarItsBitNames() {
        helper.applyScreenMode(DisplayUIHelper.ACTION_BAR | DisplayUIHelper.NAVIGATION_BAR | DisplayUIHelper.STATUS_BAR);
        assertTrue(showing());
        assertTrue(visible(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()));
    }

    @Test
    public void screenModesWithoutActionAndStatusGoImmersive() {
        // Mode 0 and navigation-only both lack ACTION_BAR and STATUS_BAR; each pass first shows
        // every bar so the hiding comes from the mode itself.
        for (int mode : new int[] {0, DisplayUIHelper.NAVIGATION_BAR}) {
            helper.applyScreenMode(DisplayUIHelper.ACTION_BAR | DisplayUIHelper.NAVIGATION_BAR | DisplayUIHelper.STATUS_BAR);
            helper.applyScreenMode(mode);
            assertFalse(visible(WindowInsets.Type.statusBars()));
            assertFalse(visible(WindowInsets.Type.navigationBars()));
            // Hidden bars are expected to come back only transiently on a swipe.
            assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, swipeBehavior());
        }
    }

    @Test
    public void reapplyReplaysImmersiveUntilABarIsShown() {
        // Navigation-only mode is immersive, so bars forced visible through the controller are
        // hidden again by reapply.
        helper.applyScreenMode(DisplayUIHelper.NAVIGATION_BAR);
        activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        helper.reapplyScreenMode();
        assertFalse(visible(WindowInsets.Type.statusBars()));

        // After showStatusBar, reapply no longer hides: status and navigation bars both return
        // even though they were just hidden, while the action bar stays hidden.
        helper.showStatusBar(true);
        activity.getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
        helper.reapplyScreenMode();
        assertTrue(visible(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()));
        assertFalse(showing());
    }

    @Test
    public void displayCutoutSetsTheWindowMode() {
        helper.applyDisplayCutout(DisplayUIHelper.CUTOUT_SHORT_EDGES);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        helper.applyDisplayCutout(DisplayUIHelper.CUTOUT_ALWAYS);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        // An unknown value such as 9 falls back to the default cutout mode.
        helper.applyDisplayCutout(9);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void cutoutInsetsAreTheSafeInsetsOrMinusOne() {
        // With no cutout on the display every side reads -1.
        assertEquals(new Rect(-1, -1, -1, -1), helper.getDisplayCutoutInsets());

        // Puts a cutout with an 80-pixel top safe inset into the view root's insets state by
        // reflection; getWindowInsets(true) then forces the insets to be recomputed so the helper
        // sees it.
        Object viewRoot = activity.getWindow().getDecorView().getViewRootImpl();
        Object controller = ReflectionHelpers.callInstanceMethod(viewRoot, "getInsetsController");
        Object state = ReflectionHelpers.callInstanceMethod(controller, "getState");
        ReflectionHelpers.callInstanceMethod(state, "setDisplayCutout",
                ReflectionHelpers.ClassParameter.from(DisplayCutout.class,
                        new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null)));
        ReflectionHelpers.callInstanceMethod(viewRoot, "getWindowInsets",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // The safe insets come back as left 0, top 80, right 0, bottom 0.
        assertEquals(new Rect(0, 80, 0, 0), helper.getDisplayCutoutInsets());
    }

    @Test
    public void uiLimitsModeSetsOrClearsNoLimitsAndKeepsOtherFlags() {
        // An unrelated flag set first shows that setUILimitsMode touches only
        // FLAG_LAYOUT_NO_LIMITS: 1 sets it, 0 clears it.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        helper.setUILimitsMode(1);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);
        helper.setUILimitsMode(0);
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void actionBarHidesAndShows() {
        helper.hideActionBar(true);
        assertFalse(showing());
        helper.showActionBar(true);
        assertTrue(showing());
    }

    @Test
    public void actionBarTitleAndColors() {
        // Both colors are passed with a zero alpha byte yet come out opaque, as 0xFF336699 for the
        // bar and 0xFF112233 for the title.
        helper.setActionBarColors(0x00336699, 0x00112233);
        assertEquals(0xFF336699, barColor());
        helper.setActionBarTitle("New title");
        // The title is stored as a Spanned whose first ForegroundColorSpan carries the text color.
        Spanned title = (Spanned) bar.getTitle();
        assertEquals("New title", title.toString());
        assertEquals(0xFF112233, title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());

        // A color given with no alpha byte, 0x445566, also becomes opaque 0xFF445566.
        helper.setActionBarColor(0x445566);
        assertEquals(0xFF445566, barColor());
        helper.setActionBarShowTitle(false);
        assertFalse(hasOption(ActionBar.DISPLAY_SHOW_TITLE));
    }

    @Test
    public void logoIsShownAndKeptWhenTheBarShowsAgain() {
        // The logo set here must still be on the toolbar after a hide and show of the bar.
        helper.setDisplayLogo(1);
        assertNotNull(toolbar().getLogo());
        helper.hideActionBar(true);
        helper.showActionBar(true);
        assertNotNull(toolbar().getLogo());

        helper.setActionBarShowLogo(false);
        assertFalse(hasOption(ActionBar.DISPLAY_USE_LOGO));
        // setDisplayLogo(0) also clears DISPLAY_SHOW_HOME, not just the logo option.
        helper.setDisplayLogo(0);
        assertFalse(hasOption(ActionBar.DISPLAY_SHOW_HOME));
    }

    @Test
    public void drawableNamesResolve() {
        // Names resolve in three forms: a full android.R.drawable path, a drawable.-prefixed name
        // or a bare name in the app's resources; an unknown or empty name yields null.
        assertEquals(Integer.valueOf(android.R.drawable.ic_menu_add), helper.resolveDrawableId("android.R.drawable.ic_menu_add"));
        assertEquals(Integer.valueOf(runtime.example.R.drawable.ic_launcher), helper.resolveDrawableId("drawable.ic_launcher"));
        assertEquals(Integer.valueOf(runtime.example.R.drawable.ic_launcher), helper.resolveDrawableId("ic_launcher"));
        assertNull(helper.resolveDrawableId("no_such_drawable"));
        assertNull(helper.resolveDrawableId(""));
    }

    @Test
    public void homeUpButton() {
        // HomeActionBar names the drawable for the up icon and is set before setDisplayHomeUp,
        // which is then expected to show it as a BitmapDrawable.
        helper.HomeActionBar = "ic_launcher";
        helper.setDisplayHomeUp(1);
        assertTrue(hasOption(ActionBar.DISPLAY_HOME_AS_UP));
        assertTrue(toolbar().getNavigationIcon() instanceof BitmapDrawable);
        helper.setDisplayHomeUp(0);
        assertFalse(hasOption(ActionBar.DISPLAY_HOME_AS_UP));

        helper.setActionBarHomeIcon(runtime.example.R.drawable.ic_launcher);
        assertTrue(toolbar().getNavigationIcon() instanceof BitmapDrawable);
        helper.setActionBarHomeEnabled(false);
        // Since hasOption matches any bit, this asserts that both HOME_AS_UP and SHOW_HOME were
        // cleared.
        assertFalse(hasOption(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME));
    }

    @Test
    public void statusBarColorAndVisibility() {
        // Passing 0x180 gives alpha 0x80, its low byte, in place of the color's own 0xFF, so
        // 0xFF123456 reads back as 0x80123456.
        helper.setStatusBarColor(0xFF123456, 0x180);
        assertEquals(0x80123456, activity.getWindow().getStatusBarColor());
        helper.hideStatusBar(true);
        assertFalse(visible(WindowInsets.Type.statusBars()));
        helper.showStatusBar(true);
        assertTrue(visible(WindowInsets.Type.statusBars()));
    }

    @Test
    public void navigationBarShowsAndHides() {
        helper.showNavigationBar(true);
        assertTrue(visible(WindowInsets.Type.navigationBars()));
        helper.hideNavigationBar(true);
        assertFalse(visible(WindowInsets.Type.navigationBars()));
        // Hiding the navigation bar also leaves the swipe-to-show-transiently behavior set.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, swipeBehavior());
    }
}
