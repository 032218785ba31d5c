package com.Norderia.Fals.Full.Album;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the album screens: sets the content view and the action bar, and leads Up to the first
 * reachable class of getParentClassNamesArray.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    public static class ParentHelper {
        // The navigation style is not used: a parent is reachable when one of the names loads.
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return activity.findParentClass() != null;
        }
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    // No swatch source exists, so this is never called with a colour.
    protected void onToolbarSwatchReady(int primaryColor, int foregroundColor) {
    }

    // Screens load their banner here too; nothing schedules a late ad load.
    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean actionBarIntegrated) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent(this, findParentClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    Class<?> findParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> c = Class.forName(name);
                if (c != getClass() && Activity.class.isAssignableFrom(c)) {
                    return c;
                }
            } catch (ClassNotFoundException e) {
                // Not in this build; try the next name.
            }
        }
        return null;
    }
}
