package com.lanretec.doasholat.carasholat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens. It sets the screen's layout through the setContentView() hook,
 * puts the title on the action bar, offers up navigation only when a parent screen can be
 * reached, and hands the toolbar's colours to the screen once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    // the class names of the screens that lead here
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    // sets the screen's layout; onCreate calls it before the screen looks up its views
    protected abstract void setContentView();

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

    // the screen's onCreate has inflated its views: they take the colours of the toolbar's theme
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int backgroundColor = ThemeUtils.getThemeColor(this, toolbarTheme);
            onToolbarSwatchReady(backgroundColor, ThemeUtils.getContrastColor(backgroundColor));
        }
    }

    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    // the screen's menu is inflated; a detail screen's menu adds nothing more here
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetailMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Tells whether a screen's parent, one of its getParentClassNamesArray(), is a screen of
     * this app.
     */
    public static class ParentReachabilityChecker {
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (activity instanceof AndromoActivity) {
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    Intent parent = new Intent().setClassName(activity, className);
                    if (activity.getPackageManager().resolveActivity(parent, 0) != null) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
