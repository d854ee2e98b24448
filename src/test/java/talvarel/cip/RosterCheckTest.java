/*
 * Runs the background roster check end to end against a local HTTP server that serves pages
 * written into a temporary folder, with class MH3B and two subjects preset in the notifier
 * preferences. Tests write numbered roster pages, trigger the check as the alarm does, and read
 * back the rows PrefHandler stored and the notifications posted. The default time zone is replaced
 * so local time falls at a chosen hour, which the check's time window depends on; tearDown
 * restores it and stops the server. Smaller tests cover ParseHtm's row splitting and class and
 * subject matching, and the change flag of PrefHandler.Store.
 */
package talvarel.cip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import rostersite.RosterSite;

/**
 * The background roster check against the stand-in roster site of stubs/, and the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class RosterCheckTest
{
	/**
	 * Row and cell markup in the form the parser splits on: a row opens with one of the two
	 * prefixes and its cells are separated by CELL.
	 */
	private static final String ROW_EVEN = "<tr class='list even'><td class=\"list\" align=\"center\">";
	private static final String ROW_ODD = "<tr class='list odd'><td class=\"list\" align=\"center\">";
	private static final String CELL = "</td><td class=\"list\" align=\"center\">";

	@Rule
	public TemporaryFolder pages = new TemporaryFolder();
	private TimeZone zone;
	private HttpServer site;
	private Application app;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		zone = TimeZone.getDefault();
		// Noon by default, inside the hours the check runs.
		atHour(12);
		site = RosterSite.start(pages.getRoot().toPath(), 80);
		// The rows on each page are matched against this class and the subjects wi_a and ne.
		app.getSharedPreferences("CIP_ROSTER_NOTIFIER", Context.MODE_PRIVATE).edit().putString("KLAS", "MH3B").putInt("VAKKEN", 2)
				.putString("VAK0", "wi_a").putString("VAK1", "ne").commit();
	}

	@After
	public void tearDown()
	{
		// Null when a test has already stopped the server itself.
		if (site != null)
			site.stop(0);
		TimeZone.setDefault(zone);
	}

	/** Makes the local time fall at this hour, whenever the test runs. */
	private static void atHour(int hour)
	{
		// The offset is the wanted hour minus the current UTC hour: at 09 UTC, atHour(12) gives +3
		// hours, so local time reads 12.
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(new SimpleTimeZone((hour - utc) * 3600000, "CIP"));
	}

	private static String row(String start, String... cells)
	{
		// The last cell keeps the closing tags after splitting, as the ParseLineArray assertion
		// shows.
		return start + String.join(CELL, cells) + "</td></tr>";
	}

	private static String dateLine(int daysFromToday)
	{
		// Date heading in dd.MM.yyyy form for today shifted by the given days, read in the
		// replaced local zone; the weekday word never changes.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, daysFromToday);
		return String.format("<div class=\"mon_title\">%02d.%02d.%04d Donderdag</div>", day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1,
				day.get(Calendar.YEAR));
	}

	private void page(int number, String... lines) throws Exception
	{
		List<String> html = new ArrayList<String>(Arrays.asList("<html><body>"));
		html.addAll(Arrays.asList(lines));
		html.add("</table></body></html>");
		// Three-digit page numbers, so page 1 is written as subst_001.htm; the closing table tag
		// ends the table the lines open.
		Files.write(new File(pages.getRoot(), String.format("subst_%03d.htm", number)).toPath(), html);
	}

	/** Runs the check as the alarm does: a broadcast to the receiver, which starts the service. */
	private void runCheck() throws Exception
	{
		// Each hand-off is asserted: the broadcast must reach the receiver and it must start
		// MyService, which is then created and given its start command by hand, as Robolectric
		// does not run started services by itself.
		app.sendBroadcast(new Intent(app, MyStartServiceReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MyService.class.getName(), started.getComponent().getClassName());
		MyService service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1).get();
		// The check is done once the service's own worker thread has handled the intent.
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper != Looper.getMainLooper())
				shadowOf(looper).idle();
		// The service must stop itself once its one intent is handled.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	private List<Notification> notifications()
	{
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private List<String> storedTexts()
	{
		List<String> texts = new ArrayList<String>();
		for (String[] row : new PrefHandler(app).readRosters())
			texts.add(row[1]);
		return texts;
	}

	@Test
	public void checkStoresTheMatchingRowsOfAllPagesAndNotifiesOnlyOnChange() throws Exception
	{
		page(1, dateLine(0), "<table>",
				row(ROW_EVEN, "Uitval", "3", "MH3B", "wia", "wi_a", "---", "BOS", "BOS", "", "Vervalt", ""),
				row(ROW_ODD, "Uitval", "4", "MV1A", "ne", "ne", "---", "JAN", "JAN", "", "Vervalt", ""),
				row(ROW_EVEN, "Uitval", "5", "MH3B", "du", "du", "---", "DIJ", "DIJ", "", "Vervalt", ""));
		page(2, dateLine(1), "<table>", row(ROW_ODD, "Verplaatst", "5", "MH3B", "ne", "ne", "201", "VRI", "VRI", "", "Lokaal 201", ""));

		runCheck();
		// Only MH3B rows for the chosen subjects are kept: du is not chosen and MV1A is another
		// class. The stored text starts with the hour as "3e uur", leaves out the type column and
		// one of the two teacher columns, and turns "---" into an empty field.
		assertEquals(Arrays.asList("3e uur MH3B wia wi_a  BOS Vervalt ", "5e uur MH3B ne ne 201 VRI Lokaal 201 "), storedTexts());
		// Both rows share one notification, which opens RosterView and has vibration as its only
		// default.
		assertEquals(1, notifications().size());
		Notification note = notifications().get(0);
		assertEquals(RosterView.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(Notification.DEFAULT_VIBRATE, note.defaults);

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		runCheck();
		assertEquals(0, notifications().size());
	}

	@Test
	public void pagesDatedBeforeTodayOrWithoutADateAreSkippedAndAFailedDownloadKeepsTheStore() throws Exception
	{
		String match = row(ROW_EVEN, "Uitval", "1", "MH3B", "ne", "ne", "---", "VRI", "VRI", "", "Vervalt", "");
		// Of three identical matching rows only today's page is kept: yesterday's page and a
		// heading not in dd.MM.yyyy form are skipped.
		page(1, dateLine(-1), "<table>", match);
		page(2, "<div class=\"mon_title\">Donderdag 5 maart 2026</div>", "<table>", match);
		page(3, dateLine(0), "<table>", match);
		runCheck();
		assertEquals(Arrays.asList("1e uur MH3B ne ne  VRI Vervalt "), storedTexts());

		// With the server gone the download fails: the stored row remains and no notification is
		// added, though page 3 now holds two rows.
		site.stop(0);
		site = null;
		page(3, dateLine(0), "<table>", match, match);
		runCheck();
		assertEquals(1, storedTexts().size());
		assertEquals(1, notifications().size());
	}

	@Test
	public void checkRunsOnlyFromSixUntilElevenAtNight() throws Exception
	{
		// Calling onHandleIntent directly skips the broadcast path, so only the hour window is
		// tested.
		MyService service = Robolectric.setupService(MyService.class);
		String match = row(ROW_EVEN, "Uitval", "2", "MH3B", "ne", "ne", "---", "VRI", "VRI", "", "Vervalt", "");
		// Hours 5 and 23 fall outside the window and store nothing; 6 is inside it.
		for (int hour : new int[] { 5, 23 })
		{
			atHour(hour);
			page(1, dateLine(0), "<table>", match);
			service.onHandleIntent(new Intent());
			assertEquals(0, storedTexts().size());
		}
		atHour(6);
		page(1, dateLine(0), "<table>", match);
		service.onHandleIntent(new Intent());
		assertEquals(1, storedTexts().size());
	}

	@Test
	public void parseHtmSplitsRowLinesAndMatchesSubjectsWithOrWithoutUnderscores()
	{
		ParseHtm parser = new ParseHtm(app);
		// The row prefix is dropped and the line cut on CELL, leaving the closing tags on the last
		// cell; a line without a row prefix gives null.
		assertArrayEquals(new String[] { "a", "b", "c</td></tr>" }, parser.ParseLineArray(row(ROW_ODD, "a", "b", "c")));
		assertNull(parser.ParseLineArray(dateLine(0)));
		// A class matches when it is one of the listed classes.
		assertTrue(parser.KlasCompat("MH3B", "MH3A, MH3B"));
		String[] vakken = { "wi_a", "lo_t_2" };
		// A page subject matches a chosen one exactly or with underscores left out: wia matches
		// wi_a and lo_t2 matches lo_t_2, but wi matches neither.
		assertTrue(parser.VakCompat(vakken, "wi_a"));
		assertTrue(parser.VakCompat(vakken, "wia"));
		assertTrue(parser.VakCompat(vakken, "lo_t2"));
		assertFalse(parser.VakCompat(vakken, "wi"));
	}

	@Test
	public void storeTellsWhetherTheListChanged()
	{
		PrefHandler prefs = new PrefHandler(app);
		ArrayList<DateString> list = new ArrayList<DateString>(Arrays.asList(new DateString(20260305, "1e uur")));
		// Store returns true when the stored texts change: a first list, a changed text and a
		// longer list count, but the same text on another day does not, and the empty list returns
		// false yet still replaces the stored rows.
		assertTrue(prefs.Store(list));
		assertFalse(prefs.Store(new ArrayList<DateString>(Arrays.asList(new DateString(20260306, "1e uur")))));
		list.set(0, new DateString(20260305, "2e uur"));
		assertTrue(prefs.Store(list));
		list.add(new DateString(20260305, "3e uur"));
		assertTrue(prefs.Store(list));
		assertFalse(prefs.Store(new ArrayList<DateString>()));
		assertEquals(0, prefs.readRosters().size());
	}
}
