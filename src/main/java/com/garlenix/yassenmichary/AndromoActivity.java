/*
 * Gives every screen a shared lifecycle: subclass hooks supply the layout, flags and colour
 * handling, and this class wires them into onCreate, onPostCreate and the options menu. The Up
 * arrow is a return to a parent screen that is found from the subclass's own class name and its
 * parent-name array. So Up works only for detail screens whose class name starts with a listed
 * parent followed by '_', and the parent must live in this package.
 */
package com.garlenix.yassenmichary;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook,
 * makes the layout's toolbar the action bar and shows the Up arrow when the parent screen is
 * reachable. Once the screen's own onCreate has run, the toolbar colours go to
 * onToolbarSwatchReady and a delayed ad load is posted.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether a screen can navigate Up to its parent.
     */
    public static class ParentReachability {
        /**
         * True when the activity is a detail screen whose parent is listed in its parent class
         * names. The style names the navigation look the caller uses ("material": the toolbar's
         * Up arrow); the answer does not depend on it.
         */
        public boolean isReachable(Activity activity, String style) {
            // Reuses getParentClassName, so the answer matches where the Up arrow would lead; an
            // activity that is not an AndromoActivity always gets false.
            return (activity instanceof AndromoActivity) &&
                    (((AndromoActivity) activity).getParentClassName() != null);
        }
    }

    /** Sets the screen's layout; called by onCreate before it returns. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Only a detail screen has a parent to go Up to. */
    protected abstract boolean isDetailActivity();

    /** True when the window (status bar) takes the toolbar colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names relative to the package; the parent of a screen named X_Y is the entry X. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Receives the toolbar colour and the toolbar's text colour from the toolbar theme; -1 when
     * the theme has none.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate and before the toolbar lookup, since
        // findViewById(R.id.toolbar) needs the layout in place.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        // getSupportActionBar may be null when no toolbar was set and the theme gives no action
        // bar, hence the null check before enabling Up.
        ActionBar actionBar = getSupportActionBar();
        if ((actionBar != null) && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 marks a colour the theme did not provide, and subclasses receive it unchanged.
        int toolbarColor = -1;
        int textColor = -1;
        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        // A result of 0 is treated as no toolbar theme, so both colours stay -1 and the status bar
        // is left alone.
        if (toolbarTheme != 0) {
            toolbarColor = ThemeUtils.resolvePrimaryColor(this, toolbarTheme);
            textColor = ThemeUtils.getDefaultColor(ThemeUtils.getTextColors(this, toolbarTheme));
        }
        // setStatusBarColor exists from API 21 (Lollipop) on, so older devices keep their default
        // status bar.
        if (getHandleCustomWindowColor() && (toolbarColor != -1) &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        onToolbarSwatchReady(toolbarColor, textColor);
        // Ads load after the first frame, so they do not hold up the screen.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Called once the screen is shown, for ads that load late; the base has no ad view of its
     * own, so only screens add work here.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes a screen's options menu: without showPreferences the Preferences item is removed.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        // Returns true in both cases, so the menu is always shown.
        if (!showPreferences) {
            menu.removeItem(R.id.preferences);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is handled here only when a parent exists; otherwise it falls through to
        // AppCompatActivity, as does every other item.
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            // The parent already in the task is brought back instead of a new one.
            Intent intent = new Intent().setClassName(this, getParentClassName());
            // CLEAR_TOP finishes the screens above the parent, and SINGLE_TOP lets an existing
            // parent take the intent through onNewIntent instead of being recreated; finish() then
            // drops this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The full class name of the parent screen, or null if this screen has none. */
    private String getParentClassName() {
        // Example: a class named Gallery_Detail with parents {"Gallery", "News"} matches
        // "Gallery_" and gives <package>.Gallery, while a class named Gallery matches nothing and
        // gives null.
        if (isDetailActivity()) {
            String name = getClass().getSimpleName();
            for (String parent : getParentClassNamesArray()) {
                if (name.startsWith(parent + "_")) {
                    // The package comes from AndromoActivity itself, and the first matching entry
                    // wins when several prefixes fit.
                    return AndromoActivity.class.getPackage().getName() + "." + parent;
                }
            }
        }
        return null;
    }
}
