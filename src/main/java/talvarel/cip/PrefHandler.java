/*
 * Wraps the private "CIP_ROSTER_NOTIFIER" preferences, which hold the user's class and subject
 * list and the last stored roster changes. Stored changes are kept as POSITION, their count, plus
 * ROSTER_DATE and ROSTER_STRING keys numbered from 1. Store writes them, readRosters turns them
 * into display rows and clearStore removes them.
 */
package talvarel.cip;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;

public class PrefHandler
{
	private static final String r_dat = "ROSTER_DATE";
	private static final String r_str = "ROSTER_STRING";
	private static final String[] months = { "Januari", "Februari", "Maart", "April", "Mei", "Juni", "Juli", "Augustus", "September", "Oktober", "November", "December" };
	private static final String[] days = { "Zondag", "Maandag", "Dinsdag", "Woensdag", "Donderdag", "Vrijdag", "Zaterdag" };
	SharedPreferences pref;

	public PrefHandler( Context context )
	{
		pref = context.getSharedPreferences("CIP_ROSTER_NOTIFIER", Context.MODE_PRIVATE);
	}

	public String getKlas()
	{
		return pref.getString("KLAS", "<leeg>");
	}
	

	public int getOpleiding()
	{
		return pref.getInt( "OPLEIDING", 0 );
	}

	public int getLeerjaar()
	{
		return pref.getInt("LEERJAAR", 1);
	}

	public void setCheck( int menu_id, int pos, boolean checked )
	{
		SharedPreferences.Editor edit = pref.edit();
		// Combines menu and position into one key: menu 3, position 7 gives "MENU_ID_307". Keys
		// stay distinct only while pos is below 100.
		String m = "MENU_ID_" + String.valueOf( menu_id * 100 + pos );
		edit.putBoolean(m, checked);
		edit.commit();
	}


	public String getStamgroep()
	{
		return pref.getString("STAMKLAS", "");		
	}

	public String[] getVakken()
	{
		// Subjects are stored as a VAKKEN count plus keys VAK0, VAK1 and so on; a missing entry
		// reads as "<leeg>".
		int length = pref.getInt("VAKKEN", 0 );
		String[] res = new String[length];
		for ( int i = 0; i < length; i++ )
			res[i] = pref.getString("VAK" + String.valueOf( i ), "<leeg>" );
		return res;		
	}

	public static void clearStore(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("CIP_ROSTER_NOTIFIER", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		int size = pref.getInt("POSITION", 0);
		for (int i = 0; i < size; i++)
		{
			edit.remove(r_dat + String.valueOf(i + 1));
			edit.remove(r_str + String.valueOf(i + 1));
		}
		edit.putInt("POSITION", 0);
		edit.commit();
	}

	public boolean Store( ArrayList<DateString> ds )
	{
		boolean res;
		int old_size = pref.getInt("POSITION", 0);
		int new_size = ds.size();
		// An empty result resets the count without deleting the old keys, and returns false so no
		// notification follows.
		if( new_size == 0 )
		{
			SharedPreferences.Editor edit = pref.edit();
			edit.putInt("POSITION", 0);
			edit.commit();
			return false;
		}
		else if (old_size == new_size)
		{
			res = false;
			for (int i = 0; i < old_size; i++)
			{								
				String old_string = pref.getString(r_str + String.valueOf(i + 1), "");
				if (!ds.get(i).text.equals(old_string))
				{
					res = true;
					break;
				}
			}
		} 
		else res = true;		
		if (res)
		{
			// Keys beyond the new size are left in place but are never read, because POSITION
			// bounds every read.
			SharedPreferences.Editor edit = pref.edit();
			edit.putInt("POSITION", new_size);
			for (int i = 0; i < new_size; i++)
			{
				edit.putInt(r_dat + String.valueOf(i + 1), ds.get(i).date);
				edit.putString(r_str + String.valueOf(i + 1), ds.get(i).text);
			}
			edit.commit();
		}
		return res;
	}


	public ArrayList<String[]> readRosters()
	{
		ArrayList<String[]> res = new ArrayList<String[]>();
		int size = pref.getInt( "POSITION", 0 );
		for( int i = 0; i < size; i++ )
		{
			String[] row = new String[] { convertToDate( pref.getInt(r_dat + String.valueOf(i + 1), 0 ) ), pref.getString(r_str + String.valueOf(i + 1), "<leeg>") };
			res.add(row);
		}
		return res;
	}

	/**
	 * Splits a yyyymmdd number back into its parts: month 3, day 5 shows as the weekday name, then
	 * "5 Maart".
	 */
	private String convertToDate(int date)
	{
		int year = date / 10000;
		int month = (date % 10000) / 100;
		int day = date % 100;
		Calendar cal = Calendar.getInstance();
		cal.set( year, month - 1, day );
		// DAY_OF_WEEK runs from 1 for Sunday, so index 0 of days is "Zondag".
		return days[cal.get(Calendar.DAY_OF_WEEK) - 1] + " " + String.valueOf(day) + " " + months[cal.get(Calendar.MONTH)];
	}
}
