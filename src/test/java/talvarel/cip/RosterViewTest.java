/*
 * Checks the roster screen built from the changes PrefHandler stored: each row shows a heading
 * derived from its date and the stored text, on a background that alternates with position, and
 * the menu and close button leave the screen. An empty store gives a toast instead of rows.
 */
package talvarel.cip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RosterViewTest
{
	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int background(View row)
	{
		// Tells which drawable resource the row's back view was given, which is how the
		// alternating colour is checked.
		return shadowOf(row.findViewById(R.id.back).getBackground()).getCreatedFromResId();
	}

	@Test
	public void listsTheStoredChangesWithTheirDatesInAlternatingColours()
	{
		// Rows are stored before the activity is built, so its list shows them.
		new PrefHandler(RuntimeEnvironment.getApplication()).Store(new ArrayList<DateString>(
				Arrays.asList(new DateString(20260305, "3e uur MH3B wi Vervalt"), new DateString(20260306, "1e uur MH3B ne Lokaal 201"))));
		RosterView activity = Robolectric.setupActivity(RosterView.class);
		ListView list = (ListView) activity.findViewById(R.id.list_roster);
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The top line is derived from the stored date number, while the bottom line is the stored
		// text unchanged.
		assertEquals("Donderdag 5 Maart", text(row, R.id.top));
		assertEquals("3e uur MH3B wi Vervalt", text(row, R.id.down));
		// Position 0 is blue and position 1 green, so a recycled row must change colour.
		assertEquals(R.drawable.blue_rect, background(row));
		// A recycled row takes the colour and texts of its new position.
		row = list.getAdapter().getView(1, row, list);
		assertEquals("Vrijdag 6 Maart", text(row, R.id.top));
		assertEquals(R.drawable.green_rect, background(row));

		// Returning to the main screen also finishes this one.
		shadowOf(activity).clickMenuItem(R.id.action_to_cip);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emptyStoreShowsAToastAndCloseFinishes()
	{
		RosterView activity = Robolectric.setupActivity(RosterView.class);
		// Nothing is stored, so the toast reports it, and the close button still finishes.
		assertEquals("Geen roosterwijzigingen gevonden", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.button_close).performClick();
		assertTrue(activity.isFinishing());
	}
}
