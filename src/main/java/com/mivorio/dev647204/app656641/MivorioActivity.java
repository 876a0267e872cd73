package com.mivorio.dev647204.app656641;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens: sets the screen's layout through the setContentView() hook, sets up
 * its toolbar with Up to the screen it came from, and adds the preferences item to its options
 * menu.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Told the toolbar's colour once it is known; -1 where none is. */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int swatchThemeColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** The screen has built its views: tell it the toolbar's colour. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null && isToolbarEnabled()) onToolbarSwatchReady(AppInfo.getThemeColor(this), -1);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Adds the preferences item after the screen's own items. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsAction) {
        final MenuItem item = menu.add(Menu.NONE, R.id.preferences, 100, R.string.options_menu_preferences);
        item.setShowAsAction(showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            final Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent (the first of its parent class names) is a screen of this app.
     */
    public static class ParentChecker {

        public boolean isReachable(MivorioActivity activity, String style) {
            final String[] parents = activity.getParentClassNamesArray();
            if (parents == null || parents.length == 0) return false;
            try {
                return android.app.Activity.class.isAssignableFrom(Class.forName(parents[0]));
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }
}
