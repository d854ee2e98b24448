/*
 * Recognises table rows of the substitution page by their even or odd row prefix, strips that
 * prefix, splits the rest into cell strings at each cell boundary, and matches cells against the
 * stored class and subjects.
 */
package talvarel.cip;

import android.content.Context;

public class ParseHtm
{
	private static final String SPLITTER = "</td><td class=\"list\" align=\"center\">";
	private static final String STARTER_FLAG_EVEN = "<tr class='list even'><td class=\"list\" align=\"center\">";
	private static final String STARTER_FLAG_ODD = "<tr class='list odd'><td class=\"list\" align=\"center\">";
	private static final String QUOTE = "\"";

	public ParseHtm(Context cont)
	{

	}

	public String[] ParseLineArray(String mLine)
	{
		if (mLine.contains(STARTER_FLAG_EVEN))
			return mLine.replaceFirst(STARTER_FLAG_EVEN, "").split(SPLITTER);
		else if (mLine.contains(STARTER_FLAG_ODD))
			return mLine.replaceFirst(STARTER_FLAG_ODD, "").split(SPLITTER);
		else
			return null;
	}

	/**
	 * Substring match: a stored class matches any cell that contains it.
	 */
	public boolean KlasCompat(String klas, String l)
	{
		return l.contains(klas);
	}

	public boolean VakCompat(String[] _vak, String l)
	{
		int length = _vak.length;
		for (int i = 0; i < length; i++)
		{
			if (l.equals(_vak[i]))
				return true;
			else if (l.equals(Capped(_vak[i])))
				return true;
		}
		return false;
	}

	/**
	 * Merges underscore-separated parts: "a_b_c" becomes "a_bc", "ab_c" becomes "abc", and a
	 * string without "_" is unchanged. Parts after the third are dropped.
	 */
	private String Capped(String s)
	{
		String[] t = s.split("_");
		if(t.length > 2)
			s = t[0] + "_" + t[1] + t[2];
		else if(t.length > 1)
		 s = t[0] + t[1];			
		return s;
	}
}
