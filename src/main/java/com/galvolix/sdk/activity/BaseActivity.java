/*
 * Base for the SDK's screens: it applies the status bar setting before the platform onCreate,
 * passes every layout set by resource id through screen adaptation before it is attached, and
 * resolves layout, view, string and drawable ids from resource names at run time.
 */
package com.galvolix.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvolix.sdk.utils.NativeUtils;
import com.galvolix.sdk.utils.UIUtils;

public class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NativeUtils.transStatusBar(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with no parent drops the root's XML layout params, and the cast needs the
        // layout's root to be a ViewGroup or it throws ClassCastException.
        ViewGroup view = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null);
        UIUtils.doLayoutScreenAdaptation(this, view);
        super.setContentView(view);
    }

    public int findLayoutId(String name) {
        return UIUtils.getLayoutId(this, name);
    }

    public View findViewById(String name) {
        return findViewById(findViewId(name));
    }

    public int findStringId(String name) {
        return UIUtils.getStringId(this, name);
    }

    public int findViewId(String name) {
        return UIUtils.getViewId(this, name);
    }

    public int findDrawableId(String name) {
        return UIUtils.getDrawableId(this, name);
    }
}
