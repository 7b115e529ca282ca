/*
 * Finds the one activity that answers the package's MAIN/LAUNCHER intent and creates it with that
 * intent. It then checks that an unregistered user is sent on to OOBEActivity while the entry
 * screen finishes. Next it sets up OOBEActivity with the forwarded intent, checks that
 * fragment_content holds the landing fragment, and prints that fragment's visible text.
 * collectText does the printing by walking the view tree depth first.
 */
package com.syverio.android.mobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syverio.android.mobi.activities.OOBEActivity;
import com.syverio.android.mobi.activities.fragments.OOBELandingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER intent, and follows it to
 * the first screen a new user sees. Run alone it prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensTheWelcomeScreenOfANewUser() throws Exception {
        SyveRioAndroid app = (SyveRioAndroid) RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one match is required: none would mean no launcher entry, and two would leave
        // the launcher a choice, so found.get(0) below would be arbitrary.
        assertEquals(1, found.size());
        // Naming the resolved component makes the intent explicit, as the launcher's own intent
        // is, so the activity receives the same intent a device would send.
        launch.setComponent(new ComponentName(app, found.get(0).activityInfo.name));

        // The class is loaded from the resolved name, so the test follows whatever the manifest
        // declares. Only create() runs, not the full lifecycle.
        Activity home = Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launch).create().get();
        // onCreate hands an unregistered user on and finishes, so the screen goes no further (as on a device).
        assertTrue(SyveRioAndroid.unregistered);
        // Robolectric records started intents, and this call takes the next one off that record;
        // it returns null when nothing was started.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull("an unregistered user is sent on from " + home.getClass().getSimpleName(), next);
        assertEquals(OOBEActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());

        // setup() runs create, start, resume and makes the activity visible, so its fragment is
        // attached and has a view before the lookup below.
        ActivityController<OOBEActivity> oobe = Robolectric.buildActivity(OOBEActivity.class, next).setup();
        Fragment landing = oobe.get().getFragmentManager().findFragmentById(R.id.fragment_content);
        assertTrue(landing instanceof OOBELandingFragment);
        StringBuilder shown = new StringBuilder();
        collectText(landing.getView(), shown);
        // Nothing asserts on this output; it is only printed for reading.
        System.out.println("First screen: " + oobe.get().getClass().getSimpleName() + " / "
                + landing.getClass().getSimpleName() + "\n" + shown);
    }

    private static void collectText(View view, StringBuilder out) {
        // A hidden or gone view ends the walk for its whole subtree, even for children whose own
        // visibility is VISIBLE.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped, so each printed line holds visible words.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  [").append(((TextView) view).getText()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
