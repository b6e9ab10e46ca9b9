package com.gallefen.safare.net;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view, the toolbar with its title and up button,
 * and hands the theme's toolbar colours to the screen once it is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours the status bar itself. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /** Class names of the screens that can lead to this one. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * The layout is set first, since findViewById finds no toolbar before it. With the toolbar
     * disabled or absent from the layout, no support action bar is set up here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The up button shows for a detail screen, or when a parent screen can be
                    // reached.
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
        }
        // Window.setStatusBarColor exists only from Lollipop (API 21); older devices keep the
        // theme's status bar.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getColor(this, R.attr.colorPrimaryDark));
        }
    }

    /**
     * This runs after the subclass's onCreate, so the swatch reaches a screen whose views already
     * exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colours, once the screen has built its views
        int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        // Without a toolbar_theme attribute the resource id is 0, and the text colour is passed as
        // -1.
        int textColor = toolbarThemeId != 0
                ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId)) : -1;
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), textColor);
    }

    /**
     * Without a support action bar the title goes to the activity itself.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /** Called with the toolbar's colour and its text colour; -1 for a colour that is not known. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called when an ad may be loaded after the screen is shown; ads are a stand-in here. */
    public void onDelayedAdLoad() {
    }

    /** Ends a screen's options menu; the menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether a parent screen can be reached from a screen, for its up button: a screen
     * named in its parents array, other than itself, exists in the app.
     */
    public static class ParentChecker {
        /**
         * The screen's own class is skipped, so a screen naming itself as parent does not count.
         * Class.forName also initializes the first parent it loads. A null or empty array, or
         * names that don't load, give false.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String[] parents = activity.getParentClassNamesArray();
            if (parents != null) {
                for (String parent : parents) {
                    if (!activity.getClass().getName().equals(parent)) {
                        try {
                            Class.forName(parent);
                            return true;
                        } catch (ClassNotFoundException e) {
                            // Not part of this app
                        }
                    }
                }
            }
            return false;
        }
    }
}
