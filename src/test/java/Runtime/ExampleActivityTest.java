/*
 * Launches ExampleActivity through setup() and checks that its SCREEN_MODE took effect: the action
 * bar and status bar show, while the navigation bar, whose bit the mode leaves out, stays hidden.
 */
package Runtime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

    @Test
    public void showsTheActionAndStatusBarsOfItsScreenMode() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        assertTrue(activity.getSupportActionBar().isShowing());
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        assertTrue(insets.isVisible(WindowInsets.Type.statusBars()));
        assertFalse(insets.isVisible(WindowInsets.Type.navigationBars()));
    }
}
