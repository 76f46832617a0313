/*
 * Checks app start-up under Robolectric: the package's launcher intent resolves to exactly one
 * activity, SplashActivity; the application exposes its request queue, memory storage and a
 * Picasso instance; and SplashActivity then builds as far as a content view.
 */
package com.draderix.eren1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.draderix.eren1.activities.SplashActivity;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentStartsSplashWithApplicationSetUp() {
        ErenHoldingApplication app = (ErenHoldingApplication) RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        assertEquals(SplashActivity.class.getName(), found.get(0).activityInfo.name);

        assertNotNull(app.getRequestQueue());
        assertNotNull(app.getMemoryStorage());
        assertNotNull(Picasso.with(app));

        // Targeting the resolved class builds the activity from the same intent the launcher would
        // send.
        launcher.setClassName(app, found.get(0).activityInfo.name);
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // its layout is inflated before the check.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        assertTrue(controller.get().findViewById(android.R.id.content) != null);
    }
}
