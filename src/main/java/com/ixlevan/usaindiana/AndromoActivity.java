/*
 * Base class for the stations' screens, driven by hooks that subclasses override and that default
 * to doing nothing. onCreate runs the setContentView hook first and then sets Up from
 * isParentReachable. Once the subclass's onCreate has run, onPostCreate reads the theme's primary
 * and accent colours and passes them to onToolbarSwatchReady. Pressing Up uses findParentClass,
 * which tries the names from getParentClassNamesArray by reflection, starts the parent it finds
 * and finishes this screen.
 */
package com.ixlevan.usaindiana;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The stations' base activity: it sets the screen up through the station's hooks, shows the toolbar
 * with Up to the station's parent, and hands the station the toolbar's colours once its controls
 * exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Whether the activity's parent can be reached, so Up is shown. */
    public static class ParentChecker {
        /**
         * True only for an AndromoActivity whose named parents include a loadable activity class
         * other than its own; any other context gives false.
         */
        public boolean isReachable(Context context, String style) {
            return context instanceof AndromoActivity && ((AndromoActivity) context).findParentClass() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the bar is read; getSupportActionBar is null when the theme
        // gives no bar, hence the check below.
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // Uses the isParentReachable hook, which is false by default, so a station has to
            // override it to show the Up arrow.
            bar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The station's controls exist only after its own onCreate has inflated them.
        TypedArray colors = obtainStyledAttributes(new int[] { R.attr.colorPrimary, R.attr.colorAccent });
        // Indexes 0 and 1 follow the order of the attribute array above; -1 is what is returned
        // when the theme sets no value.
        int colorPrimary = colors.getColor(0, -1);
        int colorAccent = colors.getColor(1, -1);
        // Recycling hands the TypedArray back for reuse, so it comes only after both colours are
        // read.
        colors.recycle();
        onToolbarSwatchReady(colorPrimary, colorAccent);
    }

    protected void setContentView() {
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" rather than returning null.
        return String.valueOf(getTitle());
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Fully qualified class names, tried in order by findParentClass; the empty default means no
     * parent.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The toolbar's background and accent colours; -1 when there is none. */
    protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The default passes only the menu on to the standard onCreateOptionsMenu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With a parent, CLEAR_TOP plus SINGLE_TOP reuses a parent already in the task instead of
        // stacking a new one; this screen finishes either way, so with no parent Up acts like
        // Back.
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass();
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
            // Returning true consumes the Home press so the superclass does not handle it as well.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent class named by getParentClassNamesArray that is an activity. */
    Class<?> findParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                // Skips non-activities and this screen's own class. Example: names {"a.Missing",
                // this class, "b.Home"} give b.Home.
                if (Activity.class.isAssignableFrom(parent) && parent != getClass()) {
                    return parent;
                }
            }
            catch (ClassNotFoundException e) {
                // Not in this app: the next name is tried.
            }
        }
        return null;
    }
}
