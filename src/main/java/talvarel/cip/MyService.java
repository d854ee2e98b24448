/*
 * Runs a roster check on each incoming intent between 06:00 and 22:59 by fetching numbered
 * substitution pages (001, 002, and so on) over HTTP. Each page is read line by line: a date
 * heading sets the date for the rows after it, and ParseHtm splits each row, which is kept when
 * its class column contains the stored class and either subject column matches a stored subject.
 * Fetching stops at a page containing "not found" or at the first exception. Only if no exception
 * occurred does PrefHandler.Store compare the collected rows with the saved ones, and a reported
 * change raises a notification that opens RosterView.
 */
package talvarel.cip;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyService extends IntentService
{
	private static final String error = "not found";

	private static final int KLAS_COLUMN = 2;
	private static final int VAK_COLUMN_1 = 3;
	private static final int VAK_COLUMN_2 = 4;

	private static final String DATE_FLAG = "<div class=\"mon_title\">";
	private static final String QUOTE = "\"";

	private String base_url = "http://roosters.school.example/locatie/subst_";
	private Context context;

	public MyService()
	{
		super("RosterCheck");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		int hour_day = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (!(hour_day < 6 || hour_day > 22))
		{
			// Set before the download because createNotification is handed this field.
			context = this;
			// Called directly rather than through execute, so the download runs synchronously on
			// this IntentService's worker thread and onPostExecute is not invoked.
			new DownloadWebPageTask().doInBackground();
		}
	}

	@SuppressWarnings("deprecation")
	private void createNotification(Context context, String Title, String Text)
	{
		Intent notificationIntent = new Intent(context, RosterView.class);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.roster).setContentTitle(Title).setContentText(Text).setAutoCancel(true)
				.setContentIntent(contentIntent);
		Notification note = mBuilder.build();
		// Reads the same preferences file as PrefHandler; sound defaults to off and vibration to
		// on.
		SharedPreferences pref = context.getSharedPreferences("CIP_ROSTER_NOTIFIER", Context.MODE_PRIVATE);
		if (pref.getBoolean("SOUND", false))
			note.defaults |= Notification.DEFAULT_SOUND;
		if (pref.getBoolean("VIBRATE", true))
			note.defaults |= Notification.DEFAULT_VIBRATE;
		// Every notification uses id 0, so a new change notice replaces the previous one.
		notificationMgr.notify(0, note);
	}

	private class DownloadWebPageTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			PrefHandler prefs = new PrefHandler(getApplicationContext());
			String klas = prefs.getKlas();
			String[] vakken = prefs.getVakken();
			boolean passed_all = true;
			ArrayList<DateString> to_store = new ArrayList<DateString>();
			int site_id = 1;
			// Walk through the pages until one is not found or a download fails
			while (true)
			{
				String site_add = "";
				// Zero-pads the page number to three digits: 7 becomes "007" and 42 becomes "042".
				if (site_id < 10)
					site_add = "00" + String.valueOf(site_id);
				else
					site_add = "0" + String.valueOf(site_id);
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(base_url + site_add + ".htm");
				try
				{
					ParseHtm parser = new ParseHtm(getApplicationContext());
					HttpResponse response = client.execute(httpGet);

					InputStream content = response.getEntity().getContent();
					BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
					String s = "";
					// rosterDate stays 0 until a date heading is seen, so matching rows above any
					// heading are stored with date 0.
					int count = 0, rosterDate = 0;
					boolean not_found = false;
					// Reads at most 1000 lines per page.
					while ((s = buffer.readLine()) != null && count < 1000)
					{
						count++;
						// GET DATE READY
						if (s.contains(DATE_FLAG))
						{
							int now = getCurrentDate();
							rosterDate = ParseDate(s);
							// A heading older than today stops reading this page only; site_id
							// still advances and the next page is fetched. ParseDate's -1 on a bad
							// heading also lands here.
							if (rosterDate < now)
								break;
						}
						// Check if the site exists, jump out
						if (s.contains(error))
						{
							not_found = true;
							break;
						}
						String[] list = parser.ParseLineArray(s);
						// Needs at least five cells because VAK_COLUMN_2 is index 4.
						if (list != null && list.length > 4)
						{
							// GET DATA READY
							if (parser.KlasCompat(klas, list[KLAS_COLUMN]))
							{
								if (parser.VakCompat(vakken, list[VAK_COLUMN_1]) || parser.VakCompat(vakken, list[VAK_COLUMN_2]))
									to_store.add(Combine(rosterDate, list));
							}
						}
					}
					// A missing page ends the walk; rows from earlier pages are kept.
					if (not_found)
						break;
					site_id++;
				} catch (Exception e)
				{
					passed_all = false;
					e.printStackTrace();
					break;
				}
				finally
				{
					// Runs for every page, success or failure, because a new client is created per
					// page.
					client.getConnectionManager().shutdown();
				}
			}
			if (passed_all)
			{
				// Store returns true only when the collected list differs from the saved one.
				if (prefs.Store(to_store))
					createNotification(context, "School Informatie Platform", "Er is een roosterwijziging");
			}
			return "downloaded";
		}

		@Override
		protected void onPostExecute(String response)
		{

		}
	}

	/**
	 * Builds the display text from cells 1 to 9 when there are more than nine cells. Each pair
	 * (2,3), (4,5), (6,7) collapses to one value when both are equal, cell 8 is skipped, and every
	 * "---" is removed. For example, with l[1] = "3" the text starts "3e uur ". Shorter rows
	 * become "<leeg>".
	 */
	private DateString Combine(int date, String[] l)
	{
		String save = "";
		if (l.length > 9)
		{
			if (!l[1].equals(""))
				save += l[1] + "e uur ";
			if (l[2].equals(l[3]))
				save += l[2] + " ";
			else
			{
				save += l[2] + " ";
				save += l[3] + " ";
			}
			if (l[4].equals(l[5]))
				save += l[4] + " ";
			else
			{
				save += l[4] + " ";
				save += l[5] + " ";
			}
			if (l[6].equals(l[7]))
				save += l[6] + " ";
			else
			{
				save += l[6] + " ";
				save += l[7] + " ";
			}
			save += l[9] + " ";
			save = save.replaceAll("---", "");
			return new DateString(date, save);
		} else
			return new DateString(date, "<leeg>");
	}

	/**
	 * Encodes today like ParseDate does; Calendar.MONTH is zero-based, hence +1, so month 3, day 5
	 * gives year*10000 + 305.
	 */
	private int getCurrentDate()
	{
		Calendar cal = Calendar.getInstance();
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int year = cal.get(Calendar.YEAR);
		return year * 10000 + month * 100 + day;
	}

	/**
	 * After the flag is removed, expects day, month and year as digits at offsets 0-1, 3-4 and
	 * 6-9, with any single character between them. Non-numeric digits yield -1, which is below any
	 * current date.
	 */
	private int ParseDate(String s)
	{
		s = s.replace(DATE_FLAG, "");
		try
		{
			int day = Integer.parseInt(s.substring(0, 2));
			int month = Integer.parseInt(s.substring(3, 5));
			int year = Integer.parseInt(s.substring(6, 10));
			return year * 10000 + month * 100 + day;
		} catch (NumberFormatException e)
		{
			return -1;
		}
	}
}
