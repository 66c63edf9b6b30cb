/*
 * Checks that the package's launch intent targets LoginActivity and that the screen it opens shows
 * a clickable login button, a server spinner and the login title in a custom action bar.
 */
package com.bribevan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribevan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherOpensTheLoginScreen() {
        // External storage is set to mounted before the activity is built, so the launch runs in
        // that state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.bribevan");
        assertNotNull(launcher);
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();

        View login = activity.findViewById(R.id.login);
        assertTrue(login.isShown());
        assertTrue(login.hasOnClickListeners());
        assertTrue(activity.findViewById(R.id.serverSpinner) instanceof Spinner);
        // The title lives in the action bar's custom view, under navTitle.
        View bar = activity.getActionBar().getCustomView();
        assertEquals(activity.getString(R.string.login), ((TextView) bar.findViewById(R.id.navTitle)).getText().toString());
    }
}
