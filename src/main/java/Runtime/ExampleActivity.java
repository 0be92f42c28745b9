/*
 * Builds a DisplayUIHelper for this screen in onCreate, applies SCREEN_MODE there, and replays
 * that mode whenever the window regains focus.
 */
package Runtime;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The example app screen: action and status bars shown, navigation bar hidden. */
public class ExampleActivity extends AppCompatActivity {

    public static final int SCREEN_MODE = DisplayUIHelper.ACTION_BAR | DisplayUIHelper.STATUS_BAR;

    DisplayUIHelper displayUIHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayUIHelper = new DisplayUIHelper(this);
        displayUIHelper.applyScreenMode(SCREEN_MODE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only when focus is gained, so bars shown by others meanwhile are set back to the
        // chosen mode.
        if (hasFocus) displayUIHelper.reapplyScreenMode();
    }
}
