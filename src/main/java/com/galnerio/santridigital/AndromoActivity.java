package com.galnerio.santridigital;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * The base of the app's screens: a framework activity with an action bar. It lays out the screen
 * before the screen's own onCreate goes on, shows Up (which leaves the screen) when the screen's
 * parent is reachable, and tells the screen the bar's colours once they are known.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Tells what kind of theme the app uses, by the name of the app's theme.
     */
    public static class ThemeHelper {
        public boolean usesTheme(Context context, String kind) {
            // getResourceEntryName throws Resources.NotFoundException when the application
            // declares no theme.
            String themeName = context.getResources().getResourceEntryName(context.getApplicationInfo().theme);
            // Only the theme name is lowered, so kind must be given in lower case to match.
            // Locale.ROOT keeps the lowering the same whatever the device language.
            return themeName.toLowerCase(Locale.ROOT).contains(kind);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set here, before the subclass's onCreate goes on after its super call, so
        // its views are already in place.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // A hidden bar still gets its Up setting. Both steps are skipped when the theme gives
            // no action bar.
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The bar keeps the theme's colours, so the screen hears -1 for both.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Lays out the screen's content.
     */
    protected abstract void setContentView();

    /**
     * The screen's kind and title for analytics; there is no analytics service here.
     */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Whether the screen colours the window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /**
     * The class names of the screens above this one.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * The bar's background and text colours, -1 for none.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int normalColor);

    /**
     * Where a screen loads its ad once it is shown.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The screen has inflated its own items; the base adds none of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // The inflater and addBaseItems are not used; the framework's default decides whether the
        // menu shows.
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * What the screen hands on to its next instance across a configuration change.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Forwards to the screen's hook, so screens override
        // onRetainCustomNonConfigurationInstance rather than this method.
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen rather than starting a parent, so the user lands on whatever
        // screen is below it in the task.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
