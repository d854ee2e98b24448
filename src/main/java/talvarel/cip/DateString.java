/*
 * Pairs a date, stored as a year*10000 + month*100 + day number, with the text of one roster
 * change.
 */
package talvarel.cip;

class DateString
{
	int date;
	String text;
	
	public DateString(int _date, String _text)
	{
		date = _date;
		text = _text;		
	}	
}
