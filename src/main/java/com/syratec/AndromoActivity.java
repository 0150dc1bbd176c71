/*
 * Gives every screen one shared start-up path: onCreate has the subclass set its layout, then, if
 * the subclass enables a toolbar, finds the view with id toolbar, makes it the action bar and
 * shows the up arrow only when the parent is reachable. onPostCreate passes the toolbar's single
 * background colour to onToolbarSwatchReady. onOptionsItemSelected turns a tap on the up arrow
 * into a start of the first parent class, with the screens above it cleared. ActivityFeatures
 * decides reachability by looking up that parent class by name.
 */
package com.syratec;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** The base of every screen: its layout, the toolbar, up navigation to the parent and the hooks the screens fill in. */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Tells whether a screen's parent can be reached. */
    public static class ActivityFeatures {
        /** True when the screen's first parent class is there to go up to; every screen passes the style "material". */
        public boolean isReachable(AndromoActivity activity, String style) {
            // Only the first parent counts, the same one that up navigation starts; a null or
            // empty array means there is no parent.
            String[] parents = activity.getParentClassNamesArray();
            if (parents == null || parents.length == 0) return false;
            try {
                // Loading the class by name shows that it exists in the app; the check goes no
                // further than that.
                Class.forName(parents[0]);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }

    /**
     * Set only in onCreate when the toolbar is enabled and null otherwise, which is why
     * onPostCreate checks it.
     */
    private Toolbar toolbar;

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * Read once in onCreate; when it is false, no action bar is set up here and no swatch is
     * reported.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Decides both whether the up arrow is shown and whether a tap on it is handled here.
     */
    protected abstract boolean isParentReachable();

    /** The class names of the screen's parents; up goes to the first. */
    public abstract String[] getParentClassNamesArray();

    // Told by each screen; no analytics service reads them here.
    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById below, or the toolbar lookup finds
        // nothing.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // setSupportActionBar has just installed the toolbar, so the action bar here is the
            // one wrapping it.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Reports the toolbar's colours once the screen has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only a ColorDrawable has one colour to report, so a gradient or image background is
        // skipped.
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            onToolbarSwatchReady(((ColorDrawable) toolbar.getBackground()).getColor(), -1);
        }
    }

    /** The toolbar's background colour, and its text colour or -1 for the toolbar theme's. */
    protected void onToolbarSwatchReady(int rgb, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called when an ad that loads late is ready; the stand-in ad service has none. */
    public void onDelayedAdLoad() {
    }

    /** Ends a screen's menu set-up after it inflated its own items; the base adds none (addCoreItems is false on every screen). */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCoreItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow; when no parent is reachable, the tap falls through to
        // the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // FLAG_ACTIVITY_CLEAR_TOP returns to the parent's existing instance if it is on the
            // back stack and closes the screens above it, instead of stacking a new copy; finish
            // then closes this screen too.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
