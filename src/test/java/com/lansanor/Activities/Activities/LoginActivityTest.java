/*
 * Robolectric tests of LoginActivity's two start paths and its login button, using the same
 * preference file the activity reads. Each test seeds preferences, builds the activity with setup
 * (create, start, resume), then checks either the form's contents or that the workspace was
 * started and this screen finished. Keys are written as literal strings, so the tests rely on the
 * matching string resources holding those same values.
 */
package com.lansanor.Activities.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.lansanor.Activities.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

    /**
     * Takes the intent the activity started from its shadow, checks that it targets the workspace,
     * and checks that finish was called.
     */
    private static void assertOpensWorkspace(LoginActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackingWorkspaceActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherShowsSignInFormWithSavedAddress() {
        prefs.edit().putString("settingsServiceUri", "https://fleet.example").commit();
        // Resolving the manifest's launch intent confirms that LoginActivity is what Android opens
        // first.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        assertFalse(activity.isFinishing());
        // The user name is empty because only the address was seeded and the saved flag is unset,
        // so the form path runs.
        assertEquals("", ((EditText) activity.findViewById(R.id.userName)).getText().toString());
        assertEquals("https://fleet.example", ((EditText) activity.findViewById(R.id.serviceUri)).getText().toString());
    }

    @Test
    public void savedSignInGoesStraightToWorkspace() {
        prefs.edit().putBoolean("settingssaved", true).commit();

        // With the flag set, onCreate redirects before any layout exists, so only the started
        // intent and finishing are checked.
        assertOpensWorkspace(Robolectric.buildActivity(LoginActivity.class).setup().get());
    }

    @Test
    public void signInSavesCredentialsAndOpensWorkspace() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.userName)).setText("driver");
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        ((EditText) activity.findViewById(R.id.serviceUri)).setText("https://fleet.example");
        // performClick runs the listener synchronously, so the preferences can be read straight
        // after.
        activity.findViewById(R.id.loginButton).performClick();

        assertEquals("driver", prefs.getString("settingsUserName", null));
        assertEquals("secret", prefs.getString("settingsPassword", null));
        assertEquals("https://fleet.example", prefs.getString("settingsServiceUri", null));
        assertTrue(prefs.getBoolean("settingssaved", false));
        assertOpensWorkspace(activity);
    }
}
