package com.renvovik.kambi;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens. onCreate sets the content view through the setContentView() hook
 * and sets up the toolbar; once the screen's own onCreate is done, it gets the toolbar colors.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    // Decides whether the parent activities can be reached
    public static class ParentChecker {

        // True when one of the activity's parent classes exists in this build
        public boolean isReachable(Activity activity, String styleName) {
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not in this build; try the next one
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    // Runs after the screen's onCreate, so the views it inflated are there. The toolbar's color
    // is the swatch; -1 leaves the icon color to the toolbar theme.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int primaryColor = ThemeUtils.getColorAttribute(this, R.attr.colorPrimary);
        onToolbarSwatchReady(primaryColor != 0 ? primaryColor : -1, -1);
    }

    // Sets the screen's layout
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    // Called last by the screens' onCreateOptionsMenu(Menu); the base adds no items of its own
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return true;
    }

    // The toolbar palette; -1 means unknown for either color
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    // Class names of the screens "up" leads to
    public String[] getParentClassNamesArray() {
        return new String[0];
    }
}
