/*
 * Controls the on-screen chrome of one activity: the action bar's visibility, logo, title and
 * colors, the status and navigation bars, the display cutout mode and window layout flags. The
 * activity is held weakly, so each method first resolves it and does nothing, or returns null, 0
 * or a -1 rectangle, once it is gone. applyScreenMode decodes a bit mask into three visibility
 * booleans and either enters immersive mode or runs each show/hide method with layout deferred,
 * followed by one forceUILayout. reapplyScreenMode replays that stored state later. System bar
 * calls branch at API 30, using WindowInsetsController there and older window flags below it.
 */
package Runtime;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;

public class DisplayUIHelper {

    /**
     * Weak so that this helper does not keep a finished activity alive; getActivity returns null
     * after it is collected, and all accessors pass that null on.
     */
    private final WeakReference<AppCompatActivity> activityRef;

    /**
     * The three visibility flags are written by applyScreenMode and the show/hide methods, and
     * read by reapplyScreenMode and forceUILayout.
     */
    private boolean isActionBarVisible;
    private boolean isStatusBarVisible;
    private boolean isNavigationBarVisible;
    private int actionBarHeight;

    /**
     * Set only when applyScreenMode enters immersive mode, and cleared by forceUILayout once any
     * bar is marked visible; it decides which path reapplyScreenMode takes.
     */
    private boolean started_full_screen = false;

    /**
     * Bit values OR-ed into the modes argument of applyScreenMode; for example 5 tests 5&1=1 and
     * 5&4=4 as shown, and 5&2=0 as hidden, so the navigation bar is hidden.
     */
    public static final short ACTION_BAR     = 1;
    public static final short NAVIGATION_BAR = 2;
    public static final short STATUS_BAR     = 4;

    /**
     * Modes for applyDisplayCutout; any value outside these four falls to the default case.
     */
    public static final int CUTOUT_DEFAULT = 0;
    public static final int CUTOUT_SHORT_EDGES = 1;
    public static final int CUTOUT_NEVER = 2;
    public static final int CUTOUT_ALWAYS = 3;

    /**
     * Taken as a bare drawable name in the app package by setDisplayHomeUp, without the prefix
     * handling that resolveDrawableId gives LogoActionBar.
     */
    public String HomeActionBar;
    public String IconActionBar;
    public String LogoActionBar;

    public DisplayUIHelper(AppCompatActivity activity) {
        activityRef = new WeakReference<>(activity);
        // resolveDrawableId strips the "drawable." prefix, so this default looks up ic_launcher in
        // the app's own package.
        LogoActionBar    = "drawable.ic_launcher";
        started_full_screen = false;
    }

    /**
     * Has no effect below API 28, where the cutout mode field does not exist.
     */
    public void applyDisplayCutout(int aModeCutOut) {

        Window window = getWindow();
        if (window == null) return;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) { // API 28
            WindowManager.LayoutParams layoutParams = window.getAttributes();

            switch (aModeCutOut) {
              case CUTOUT_SHORT_EDGES ->
                layoutParams.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
              case CUTOUT_NEVER ->
                layoutParams.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
              // The ALWAYS mode exists only from API 30, so on API 28 and 29 this request falls
              // back to SHORT_EDGES.
              case CUTOUT_ALWAYS ->
                layoutParams.layoutInDisplayCutoutMode = android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q?
                    android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS :
                    android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                default ->
                layoutParams.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            }

            // getAttributes returns the window's params object; the change takes effect only once
            // it is set back on the window.
            window.setAttributes(layoutParams);
        }
    }

    /**
     * Passing false to each show/hide call defers relayout to the single forceUILayout at the end
     * instead of one pass per bar.
     */
    public void applyScreenMode(int modes) {

        isActionBarVisible     = (modes & ACTION_BAR)     != 0;
        isNavigationBarVisible = (modes & NAVIGATION_BAR) != 0;
        isStatusBarVisible     = (modes & STATUS_BAR)     != 0;

        // With neither action nor status bar requested (modes 0 or 2, for example), immersive mode
        // hides both system bars even if the NAVIGATION_BAR bit is set, and forceUILayout is not
        // called, so started_full_screen stays true.
        if (!isActionBarVisible && !isStatusBarVisible) {
            started_full_screen = true;
            setImmersiveMode();
        } else {
          if(isActionBarVisible)
            showActionBar(false);
          else
            hideActionBar(false);
          if(isStatusBarVisible)
            showStatusBar(false);
          else
            hideStatusBar(false);
          if(isNavigationBarVisible)
            showNavigationBar(false);
          else
            hideNavigationBar(false);
          forceUILayout();
        }
    }

    /**
     * Uses only the stored booleans and started_full_screen; applyScreenMode must have run first
     * or every bar is treated as hidden.
     */
    public void reapplyScreenMode() {
        if(started_full_screen)
          setImmersiveMode();
        else {
          if(isActionBarVisible)
            showActionBar(false);
          else
            hideActionBar(false);
          if(isStatusBarVisible)
            showStatusBar(false);
          else
            hideStatusBar(false);
          if(isNavigationBarVisible)
            showNavigationBar(false);
          else
            hideNavigationBar(false);
          forceUILayout();
        }
    }

    /**
     * Leaves the visibility booleans unchanged; below API 30 the sticky flag lets a swipe reveal
     * the bars briefly, and the API 30 branch asks for the same with
     * BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE.
     */
    public void setImmersiveMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            View decorView = getDecorView();
            if (decorView != null) {
                decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }
        } else {
            Window window = getWindow();
            if (window != null) {
                WindowInsetsController insetsController = window.getInsetsController();
                if (insetsController != null) {
                    insetsController.hide(WindowInsets.Type.systemBars());
                    insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }
        }
    }

    public void setUILimitsMode(int aMode) {
      try{
       // Clearing first makes the result depend only on aMode: zero leaves the flag off, any
       // nonzero value sets it again. Before API 30 the status bar methods also change this flag,
       // so their later calls can override it.
       setWindowFlag(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, false);
       if (aMode != 0) {
         setWindowFlag(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, true);
       }
      }
      catch(Exception e){
        // A failure while changing window attributes is passed to Log.Log and otherwise ignored.
        Log.Log("Error " + e.toString());
      }
    }

    public void showActionBar(boolean aForceUILayout) {
        ActionBar bar = getSupportActionBar();
        // The home, logo and title setup and the visibility flag update run only when the bar
        // exists and is hidden, so an already shown bar keeps its current settings.
        if (bar != null && !bar.isShowing()) {
            bar.show();
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayUseLogoEnabled(true);
            bar.setDisplayShowTitleEnabled(true);
            Integer logoResId = resolveDrawableId(LogoActionBar);
            if (logoResId != null) bar.setLogo(logoResId);
            isActionBarVisible = true;
        }
        // The stored background color is reapplied on every call, even when the bar was already
        // showing.
        updateActionBarColor();
        if(aForceUILayout)
          forceUILayout();
    }

    public void hideActionBar(boolean aForceUILayout) {
        ActionBar bar = getSupportActionBar();
        // isActionBarVisible changes only when a bar exists and was showing; with no support
        // action bar the flag keeps its old value.
        if (bar != null && bar.isShowing()) {
            bar.hide();
            isActionBarVisible = false;
        }
        if(aForceUILayout)
          forceUILayout();
    }

    public void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            // Reapplies the stored text color because the span-based fallback in
            // setActionBarTextColor is lost when the title is replaced.
            setActionBarTextColor(colorActionText);
        }
    }

    public void setDisplayLogo(int aDisplayLogo) {
      androidx.appcompat.app.ActionBar toolBar = getSupportActionBar();
      if (toolBar != null) {
        // Zero or negative turns the logo off; a positive value turns it on only if LogoActionBar
        // resolves, and otherwise leaves the bar as it was.
        if(aDisplayLogo<=0) {
          toolBar.setDisplayUseLogoEnabled(false);
          toolBar.setDisplayShowHomeEnabled(false);
        } else {
          Integer logoResId = resolveDrawableId(LogoActionBar);
          if (logoResId!=null) {
            toolBar.setDisplayUseLogoEnabled(true);
            toolBar.setDisplayShowHomeEnabled(true);
            toolBar.setLogo(logoResId);
          }
        }
      }
    }

    public void setDisplayHomeUp(int aDisplayHomeAsUp) {
        ActionBar toolBar = getSupportActionBar();
        if (toolBar != null) {
            // Only zero disables; any other value, negative included, enables the up button, and
            // the custom indicator is used only if HomeActionBar names a drawable that exists
            // (nonzero id).
            if (aDisplayHomeAsUp==0) {
                toolBar.setHomeButtonEnabled(false);
                toolBar.setDisplayHomeAsUpEnabled(false);
            } else {
                toolBar.setHomeButtonEnabled(true);
                toolBar.setDisplayHomeAsUpEnabled(true);
                if (HomeActionBar != null) {
                    int resId = getDrawableId(HomeActionBar);
                    if(resId!=0)
                       toolBar.setHomeAsUpIndicator(resId);
                }
            }
        }
    }



    // --- Colors and Action Bar ---
    private int colorActionBar = Color.BLACK;
    /**
     * Defaults of black bar with white text are used until a setter replaces them.
     */
    private int colorActionText = Color.WHITE;
    private int colorStatusBar = Color.BLACK;

    /**
     * A new ColorDrawable is built on each call, so the bar always shows the latest
     * colorActionBar.
     */
    private void updateActionBarColor() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setBackgroundDrawable(new ColorDrawable(colorActionBar));
        }
    }

    public void setActionBarColors(int aColorActionBar, int aColorActionText){
      // OR-ing 0xFF000000 forces full opacity: 0x336699 becomes 0xFF336699, and any alpha the
      // caller passed is overwritten.
      this.colorActionBar  = aColorActionBar  | 0xFF000000;
      this.colorActionText = aColorActionText | 0xFF000000;
      updateActionBarColor();
      // Passes the raw value; setActionBarTextColor forces full alpha itself.
      setActionBarTextColor(aColorActionText);
    }

    public void setActionBarColor(int aColorActionBar) {
        this.colorActionBar = aColorActionBar | 0xFF000000;
        updateActionBarColor();
    }

    // Colors the system title view if present, otherwise the title text itself
    public void setActionBarTextColor(int aColorText) {
      AppCompatActivity activity = getActivity();
      if (activity == null) return;
      // The id is looked up by name in the framework package; if the view is found it is colored
      // directly, otherwise the title text is recolored through a span.
      TextView titleView = activity.findViewById(
        activity.getResources().getIdentifier("action_bar_title", "id", "android")
      );
      if (titleView != null)
        titleView.setTextColor(aColorText | 0xFF000000);
      else {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
          CharSequence ttl = bar.getTitle();
          if (ttl != null) {
            // The span covers the whole current title, so it colors only this text; a later plain
            // setTitle drops it.
            SpannableString spannableTitle = new SpannableString(ttl);
            spannableTitle.setSpan(
              new ForegroundColorSpan(aColorText | 0xFF000000),
              0, spannableTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE
            );
            bar.setTitle(spannableTitle);
          }
        }
      }
    }

    public void setActionBarShowTitle(boolean aShow) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
          bar.setDisplayShowTitleEnabled(aShow);
        }
    }

    public void setActionBarShowLogo(boolean aShow) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // Nothing changes when the logo name does not resolve, including turning the logo off.
            Integer logoResId = resolveDrawableId(LogoActionBar);
            if (logoResId!=null) {
              bar.setDisplayUseLogoEnabled(aShow);
              bar.setDisplayShowHomeEnabled(aShow);
              if (aShow) bar.setLogo(logoResId);
            }
        }
    }

    public void setActionBarHomeEnabled(boolean enabled) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // Home display, the up arrow and the home button are switched together as one setting.
            bar.setDisplayShowHomeEnabled(enabled);
            bar.setDisplayHomeAsUpEnabled(enabled);
            bar.setHomeButtonEnabled(enabled);
        }
    }

    public void setActionBarHomeIcon(int resId) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // resId is passed as given with no lookup; showing the indicator also turns on home
            // display and the up arrow.
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeAsUpIndicator(resId);
        }
    }

    // --- Status Bar ---
    public void setStatusBarColor(int aColor, int aOpacity) {
        Window window = getWindow();
        // aColor's own alpha is discarded and aOpacity supplies the top byte; aColor 0x80FF0000
        // with aOpacity 255 gives 0xFFFF0000. aOpacity must stay within 0 to 255: 256 shifts into
        // bit 32, is lost, and gives alpha 0.
        if (window != null) window.setStatusBarColor((aColor & 0xFFFFFF) | (aOpacity << 24));
    }

    public void hideStatusBar(boolean aForceUILayout) {
        // Returns before updating isStatusBarVisible when there is no window.
        Window window = getWindow(); if (window == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = window.getInsetsController();
            if (insetsController != null)
              insetsController.hide(WindowInsets.Type.statusBars());
            // Lets the content draw into the area the hidden status bar occupied, instead of
            // keeping that space inset.
            window.setDecorFitsSystemWindows(false);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        isStatusBarVisible = false;
        if(aForceUILayout)
          forceUILayout();
    }

    public void showStatusBar(boolean aForceUILayout) {
    // Without a window nothing happens, isStatusBarVisible included.
    Window window = getWindow();
    if (window != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = window.getInsetsController();
            if (insetsController != null) {
                insetsController.show(WindowInsets.Type.statusBars());
            }
            window.setDecorFitsSystemWindows(true);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // This also removes a FLAG_LAYOUT_NO_LIMITS set by setUILimitsMode.
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        isStatusBarVisible = true;
        if(aForceUILayout)
          forceUILayout();
    }
  }

    // --- Navigation Bar ---
    public void hideNavigationBar(boolean aForceUILayout) {
        // Returns before the flag update when there is no window, as the status bar methods do.
        Window window = getWindow();
        if (window == null) return;

        View decorView = window.getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = window.getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.navigationBars());
                // The bar stays hidden, but a swipe from the edge shows it temporarily.
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
          // Replaces the whole visibility value, so this drops any flags set earlier.
          decorView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          );
        }
        isNavigationBarVisible = false;
        if(aForceUILayout)
          forceUILayout();
    }

    public void showNavigationBar(boolean aForceUILayout) {
        Window window = getWindow();
        if (window == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = window.getInsetsController();
            if (insetsController != null) {
                insetsController.show(WindowInsets.Type.navigationBars());
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            View decorView = window.getDecorView();
            if (decorView != null) {
                // Like the hide branch, this replaces the whole visibility value, so flags set by
                // setImmersiveMode, such as FULLSCREEN, are cleared too.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
        isNavigationBarVisible = true;
        if(aForceUILayout)
          forceUILayout();
    }

    // --- Force Layout ---
    public void forceUILayout() {
        // requestApplyInsets sends window insets again so views pick up the new bar sizes, and
        // requestLayout remeasures with them.
        View decor = getDecorView();
        if (decor != null) {
            ViewCompat.requestApplyInsets(decor);
            decor.requestLayout();
        }
        // Once any bar is marked visible, reapplyScreenMode replays the individual bars instead of
        // returning to immersive mode.
        if (isNavigationBarVisible || isStatusBarVisible || isActionBarVisible)
          started_full_screen = false;
    }

    // --- Window flags helper ---
    private void setWindowFlag(int flag, boolean enable) {

        // Reads the current flags, sets or clears the one bit, and writes the params back so that
        // other flags are kept.
        AppCompatActivity activity = activityRef != null ? activityRef.get() : null;
        if (activity == null) return;

        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        if (enable) params.flags |= flag;
        else params.flags &= ~flag;
        window.setAttributes(params);
    }

    // --- Helpers ---
    private ActionBar getSupportActionBar() {
        // All three helpers chain from getActivity, so a collected activity gives null at every
        // level.
        AppCompatActivity activity = getActivity();
        return activity != null ? activity.getSupportActionBar() : null;
    }

    private Window getWindow() {
        AppCompatActivity activity = getActivity();
        return activity != null ? activity.getWindow() : null;
    }

    private View getDecorView() {
        Window window = getWindow();
        return window != null ? window.getDecorView() : null;
    }

    private AppCompatActivity getActivity() {
        return activityRef.get();
    }

    /**
     * Returns 0 when the activity is gone, the name is null or no drawable of that name exists;
     * callers treat 0 as no resource.
     */
    private int getDrawableId(String name) {
        AppCompatActivity activity = getActivity();
        if (activity != null && name != null) {
            return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
        }
        return 0;
    }

    public Rect getDisplayCutoutInsets() {
      // Each side stays -1 below API 28, when the activity is gone, when the view has no insets
      // yet or when there is no cutout; otherwise each side holds the safe inset in pixels.
      Rect result= new Rect(-1,-1,-1,-1);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        AppCompatActivity act=  getActivity();
        if (act!=null){
          View actView= act.getWindow().getDecorView().getRootView();
          // getRootWindowInsets is null until the view is attached to a window, which the null
          // check covers.
          WindowInsets windowInsets = actView.getRootWindowInsets();
          if (windowInsets != null && windowInsets.getDisplayCutout()!=null) {
            result.left   = windowInsets.getDisplayCutout().getSafeInsetLeft();
            result.top    = windowInsets.getDisplayCutout().getSafeInsetTop();
            result.right  = windowInsets.getDisplayCutout().getSafeInsetRight();
            result.bottom = windowInsets.getDisplayCutout().getSafeInsetBottom();
          }
        }
      }
      return result;
    }

    // --------------------------------------------------------------------------
    //   UTILITY: RESOLVE DRAWABLE ID
    //   Resolves drawable resource based on string:
    //     "android.R.drawable.xxx" or "android.drawable.xxx" -> system drawable
    //     "drawable.xxx" -> app drawable
    //     "xxx" -> assume app drawable
    // --------------------------------------------------------------------------
    public Integer resolveDrawableId(String aResourceName) {
      AppCompatActivity activity = getActivity();
      // Null, not 0, means not found, so callers test for null before using the id.
      if (activity == null || aResourceName == null || aResourceName.isEmpty()) return null;

      String ResName;
      try {
        String pkgName;
        if (aResourceName.startsWith("android.R.drawable.") || aResourceName.startsWith("android.drawable.")) {
          // lastIndexOf keeps only the last segment: "android.R.drawable.star_on" becomes star_on
          // looked up in the android package.
          ResName = aResourceName.substring(aResourceName.lastIndexOf('.') + 1);
          pkgName = "android";
        } else if (aResourceName.startsWith("drawable.")) {
          // "drawable.ic_launcher" becomes ic_launcher in the app package.
          ResName = aResourceName.substring(aResourceName.lastIndexOf('.') + 1);
          pkgName = activity.getPackageName();
        } else {
          ResName = aResourceName;
          pkgName = activity.getPackageName();
        }

        int resId = activity.getResources().getIdentifier(ResName, "drawable", pkgName);
        if (resId != 0) return resId;
      } catch (Exception e) {
        // Lookup errors are logged and the method falls through to return null.
        Log.Log("resolveDrawableId error: "+ e.getMessage());
      }

      return null;
    }


}
