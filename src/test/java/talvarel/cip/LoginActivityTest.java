/*
 * Drives the login screen under Robolectric: a helper types a password and clicks the login
 * button, and the tests check which passwords open MainActivity, which role number each stores
 * under IS_PASS in the CIP preferences, that a stored role lets a later login screen go straight
 * on, and that a wrong password only shows a toast.
 */
package talvarel.cip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
	/**
	 * Each call builds a fresh activity through its full start-up lifecycle, so the click acts on
	 * a laid-out form.
	 */
	private LoginActivity typeAndLogin(String password)
	{
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.login_button).performClick();
		return activity;
	}

	@Test
	public void passwordsStoreTheirRoleOpenMainActivityAndAreRemembered()
	{
		LoginActivity activity = typeAndLogin("LEERLING");
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		SharedPreferences prefs = activity.getSharedPreferences("CIP", Context.MODE_PRIVATE);
		// The pupil password stores role 2, while both teacher passwords below store role 1; 0 is
		// only the fallback when nothing is stored.
		assertEquals(2, prefs.getInt("IS_PASS", 0));

		// Without typing anything, a new login screen moves on to MainActivity, which shows the
		// stored role is remembered.
		LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		// Clearing is needed before each further password, since a remembered role would open
		// MainActivity whatever is typed.
		prefs.edit().clear().commit();
		activity = typeAndLogin("docent");
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, prefs.getInt("IS_PASS", 0));

		prefs.edit().clear().commit();
		activity = typeAndLogin("leraar");
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, prefs.getInt("IS_PASS", 0));
	}

	@Test
	public void wrongPasswordShowsToastAndStartsNothing()
	{
		LoginActivity activity = typeAndLogin("fout");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.incorrect), ShadowToast.getTextOfLatestToast());
	}
}
