/*
 * Exercises the three-tab main screen under Robolectric: each test builds MainActivity, moves the
 * ViewPager to a tab and acts on its views, then reads back the CIP_ROSTER_NOTIFIER preferences,
 * started intents, toasts and the shadow alarm manager. The Sites rows depend on the stored
 * AFDELING, the Rooster tab stores the class and chosen subjects and clears them when the class
 * changes, the Opties tab stores department, sound and vibrate, and the menu toggles the repeating
 * alarm behind the roster check. Preferences persist within a test, so each later start() sees
 * what earlier steps wrote.
 */
package talvarel.cip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private MainActivity activity;

	/**
	 * The same file the activity writes, read through the application so tests can preset and
	 * check values apart from any activity instance.
	 */
	private SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("CIP_ROSTER_NOTIFIER", Context.MODE_PRIVATE);
	}

	/**
	 * Builds a new activity up to resumed, then drains the main looper so work posted during
	 * start-up has run before any assertion.
	 */
	private void start()
	{
		activity = Robolectric.setupActivity(MainActivity.class);
		idle();
	}

	private static void idle()
	{
		// Runs every task queued on the main looper; spinner selections and page switches only
		// take effect after this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The fragment that the pager shows at this position. */
	private View page(int position)
	{
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
		idle();
		// Assumes the fragment manager lists the pager's fragments in position order; the idle
		// first lets the switch create the page.
		return activity.getSupportFragmentManager().getFragments().get(position).getView();
	}

	private String nextStartedUri()
	{
		// Consumes the started intent, so each call checks a different click; every link must open
		// as an ACTION_VIEW intent carrying the address as data.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		return next.getDataString();
	}

	@Test
	public void mainScreenHasThreeTitledTabs()
	{
		start();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Sites", pager.getAdapter().getPageTitle(0));
		assertEquals("Rooster", pager.getAdapter().getPageTitle(1));
		assertEquals("Opties", pager.getAdapter().getPageTitle(2));
	}

	@Test
	public void sitesTabListsTheRowsOfTheChosenAfdelingAndOpensThem()
	{
		// Department 0 gives four rows, with the Facebook row at index 2 and the roster link at
		// index 1.
		prefs().edit().putInt("AFDELING", 0).commit();
		start();
		ListView sites = (ListView) page(0).findViewById(R.id.list_sites);
		assertEquals(4, sites.getCount());
		View row = sites.getAdapter().getView(2, null, sites);
		assertEquals(activity.getString(R.string.facebook_e), ((TextView) row.findViewById(R.id.text)).getText().toString());
		// getCreatedFromResId tells which drawable resource the row's icon was made from.
		assertEquals(R.drawable.facebook, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		// A null view still reaches the list's item-click listener with the given position and id.
		sites.performItemClick(null, 2, 2);
		assertEquals(activity.getString(R.string.facebook_e_site), nextStartedUri());
		sites.performItemClick(null, 1, 1);
		assertEquals(activity.getString(R.string.esdoorn_rooster), nextStartedUri());

		// Afdeling 1 reads its roster through the notifier, so its roster row only explains that.
		prefs().edit().putInt("AFDELING", 1).commit();
		// A new activity is built so the list is filled for the department just stored.
		start();
		sites = (ListView) page(0).findViewById(R.id.list_sites);
		assertEquals(6, sites.getCount());
		sites.performItemClick(null, 1, 1);
		// The roster row of department 1 opens nothing and only shows the toast.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Afdeling maakt gebruik van roosternotificatie"));
		sites.performItemClick(null, 4, 4);
		// Spaces in the row's address reach the intent encoded as %20.
		assertEquals("http://marienburg.school.example/blog/havo%20bovenbouw", nextStartedUri());

		prefs().edit().putInt("AFDELING", 2).commit();
		start();
		sites = (ListView) page(0).findViewById(R.id.list_sites);
		// Department 2 again has four rows, but its roster row opens its own roster page.
		assertEquals(4, sites.getCount());
		sites.performItemClick(null, 1, 1);
		assertEquals(activity.getString(R.string.zamenhof_rooster), nextStartedUri());
	}

	@Test
	public void cijferinzageAsksToInstallMetaUnlessItIsInstalled()
	{
		start();
		ListView sites = (ListView) page(0).findViewById(R.id.list_sites);
		// With the app not installed, row 0 shows a dialog whose positive button opens the market
		// listing.
		sites.performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(activity.getString(R.string.market_meta), nextStartedUri());

		ComponentName meta = new ComponentName("nl.schoolmaster.meta", "nl.schoolmaster.meta.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registering a launcher activity under that package makes the package manager report the
		// app as installed, so the same click then launches it directly instead of asking.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(meta);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(meta, launcher);
		sites.performItemClick(null, 0, 0);
		assertEquals(meta, shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void classAndSubjectsAreStoredRestoredAndClearedWhenTheClassChanges()
	{
		start();
		View rooster = page(1);
		// The first visit stores the first class of the first opleiding, MV1A.
		ListView available = (ListView) rooster.findViewById(R.id.list1);
		ListView chosen = (ListView) rooster.findViewById(R.id.list2);
		assertEquals(Arrays.asList("ak", "en", "ne", "wi"), items(available));

		((Spinner) rooster.findViewById(R.id.spinner1)).setSelection(1);
		idle();
		((Spinner) rooster.findViewById(R.id.spinner2)).setSelection(2);
		idle();
		((Spinner) rooster.findViewById(R.id.spinner3)).setSelection(1);
		idle();
		assertEquals(Arrays.asList("du", "na", "ne", "wi_a"), items(available));

		// Clicking moves a subject across: index 3 (wi_a) then index 0 (du, since the list has
		// shrunk) leaves du and wi_a chosen; clicking a chosen subject moves it back.
		available.performItemClick(null, 3, 3);
		available.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("du", "wi_a"), items(chosen));
		chosen.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("du", "na", "ne"), items(available));
		assertEquals(Arrays.asList("wi_a"), items(chosen));
		// The class is kept under KLAS, the number of chosen subjects under VAKKEN and each
		// subject under VAK0, VAK1 and so on.
		assertEquals("MH3B", prefs().getString("KLAS", null));
		assertEquals(1, prefs().getInt("VAKKEN", 0));
		assertEquals("wi_a", prefs().getString("VAK0", null));

		// Made again, the screen shows the stored class and subjects.
		start();
		// Turning the notifier on here lets the class change below show that it turns the notifier
		// and its alarm off again.
		activity.onOptionsItemSelected(MainActivity.notifier_item);
		rooster = page(1);
		// The restored spinner positions match the selections made above.
		assertEquals(1, ((Spinner) rooster.findViewById(R.id.spinner1)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) rooster.findViewById(R.id.spinner2)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) rooster.findViewById(R.id.spinner3)).getSelectedItemPosition());
		assertEquals(Arrays.asList("wi_a"), items((ListView) rooster.findViewById(R.id.list2)));
		assertEquals(Arrays.asList("du", "na", "ne"), items((ListView) rooster.findViewById(R.id.list1)));

		// Another class clears the subjects and turns the notifier and its alarm off.
		((Spinner) rooster.findViewById(R.id.spinner3)).setSelection(0);
		idle();
		assertEquals(0, items((ListView) rooster.findViewById(R.id.list2)).size());
		assertEquals(0, prefs().getInt("VAKKEN", -1));
		assertFalse(prefs().contains("KLAS"));
		assertFalse(prefs().getBoolean("NOTIFIER", true));
		assertEquals(activity.getString(R.string.action_uit), MainActivity.notifier_item.getTitle());
		assertNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	@Test
	public void rosterButtonOpensRosterViewOnlyWhileTheNotifierIsOn()
	{
		start();
		// NOTIFIER is off until stored, so the roster button shows a toast and starts nothing.
		page(1).findViewById(R.id.button_roster).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Roosternotificatie staat uitgeschakeld.", ShadowToast.getTextOfLatestToast());

		// Writing the preference directly is enough, as the button reads it on each click.
		prefs().edit().putBoolean("NOTIFIER", true).commit();
		page(1).findViewById(R.id.button_roster).performClick();
		assertEquals(RosterView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Opening the roster view also finishes the main screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsTabStoresAfdelingSoundAndVibrate()
	{
		start();
		View options = page(2);
		Spinner afdeling = (Spinner) options.findViewById(R.id.spinner1);
		// With nothing stored the department spinner starts at 1, and that value is written to
		// AFDELING on the first visit.
		assertEquals(1, prefs().getInt("AFDELING", -1));
		assertEquals(1, afdeling.getSelectedItemPosition());
		afdeling.setSelection(2);
		idle();
		// Each click flips its box and the stored flag: sound turns on and vibrate off, so their
		// unstored states are unchecked and checked.
		options.findViewById(R.id.sound_check).performClick();
		options.findViewById(R.id.vibrate_check).performClick();
		assertEquals(2, prefs().getInt("AFDELING", -1));
		assertTrue(prefs().getBoolean("SOUND", false));
		assertFalse(prefs().getBoolean("VIBRATE", true));

		// A new activity reads all three values back into the widgets.
		start();
		options = page(2);
		assertEquals(2, ((Spinner) options.findViewById(R.id.spinner1)).getSelectedItemPosition());
		assertTrue(((CheckBox) options.findViewById(R.id.sound_check)).isChecked());
		assertFalse(((CheckBox) options.findViewById(R.id.vibrate_check)).isChecked());
	}

	@Test
	public void menuTurnsTheNotifierOnAndOffOnceAClassIsStored()
	{
		// Only created, not started like start(); with no class stored the toggle shows this toast
		// instead of scheduling anything.
		MainActivity unset = Robolectric.buildActivity(MainActivity.class).create().get();
		unset.onOptionsItemSelected(new RoboMenuItem(R.id.action_rooster));
		assertEquals("Voer eerst je gegevens in bij 'Rooster' om wijzigingen te ontvangen.", ShadowToast.getTextOfLatestToast());

		// After start() the same toggle succeeds, so a class is stored by then.
		start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		assertNull(alarms.getNextScheduledAlarm());
		MenuItem toggle = MainActivity.notifier_item;
		activity.onOptionsItemSelected(toggle);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm repeats every 10 × 60 × 1000 = 600000 ms, ten minutes, and its pending intent
		// targets MyStartServiceReceiver.
		assertEquals(10 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(MyStartServiceReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(activity.getString(R.string.action_aan), toggle.getTitle());

		// A second selection cancels the alarm and restores the off title.
		activity.onOptionsItemSelected(toggle);
		assertNull(alarms.getNextScheduledAlarm());
		assertEquals(activity.getString(R.string.action_uit), toggle.getTitle());

		shadowOf(activity).clickMenuItem(R.id.action_close);
		assertTrue(activity.isFinishing());
	}

	private static List<String> items(ListView list)
	{
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			items.add((String) list.getItemAtPosition(i));
		return items;
	}
}
