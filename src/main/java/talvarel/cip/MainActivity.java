/*
 * Shows a three-page swipeable screen: a list of site links, a form for picking a class and its
 * subjects, and settings. All three pages share one SharedPreferences file, "CIP_ROSTER_NOTIFIER".
 * onCreate puts the activity in the static context field before the pager is set, and the
 * fragments and static helpers read preferences through that field, so onCreate must run first.
 * The class page stores OPLEIDING, LEERJAAR and STAMKLAS from three spinners and builds subject
 * lists from a tab-separated raw resource. It saves the chosen subjects as VAKKEN plus VAK0 up to
 * VAKn-1 together with KLAS. The menu item and the static notifier helpers switch a NOTIFIER flag
 * and register or cancel a repeating broadcast alarm to MyStartServiceReceiver.
 */
package talvarel.cip;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;

public class MainActivity extends ActionBarActivity {

	/**
	 * Holds the running activity for the fragments and static helpers. It is assigned in onCreate,
	 * and SecondFragment casts it to MainActivity.
	 */
	static Context context;
	/**
	 * Set in onCreateOptionsMenu to item 0 of the menu; disableNotifier retitles it, so it holds
	 * null until the options menu has been created.
	 */
	static MenuItem notifier_item;
	/**
	 * Turns off the stored NOTIFIER flag, cancels its alarm and retitles the menu item. Nothing
	 * happens when the flag is already off.
	 */
	static public void disableNotifier()
	{
		SharedPreferences	preferences;
		preferences = context.getSharedPreferences("CIP_ROSTER_NOTIFIER", MODE_PRIVATE);
		if(preferences.getBoolean("NOTIFIER", false))
		{
			// We are enabled, we are disabled...
			Toast.makeText(context, "Zet de notificatie opnieuw aan wanneer je de vakken hebt ingevuld.", Toast.LENGTH_SHORT).show();
			
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("NOTIFIER", false);
			editor.commit();
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(PendingIntent.getBroadcast(context, SecondFragment.NOTIFIER_ID, new Intent(context, MyStartServiceReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT));
			
			// Only the title changes here; this path shows its own toast instead of the
			// notifier_off text that SecondFragment.DisableNotifier shows.
			notifier_item.setTitle(context.getResources().getString(R.string.action_uit));
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.info_menu, menu);

		SharedPreferences	preferences;
		preferences = context.getSharedPreferences("CIP_ROSTER_NOTIFIER", MODE_PRIVATE);
		// The title follows the stored flag, which reads as off when NOTIFIER has never been
		// written.
		boolean is_on = preferences.getBoolean("NOTIFIER", false);
		
		notifier_item = menu.getItem(0);
		if(is_on)
			notifier_item.setTitle(context.getResources().getString(R.string.action_aan));
		else
			notifier_item.setTitle(context.getResources().getString(R.string.action_uit));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_close) {
			finish();
			return true;
		}
		// The toggle direction comes from the stored NOTIFIER flag, not from the item's current
		// title.
		if (id == R.id.action_rooster) {
			
			SharedPreferences	preferences;
			preferences = context.getSharedPreferences("CIP_ROSTER_NOTIFIER", MODE_PRIVATE);
			
			if(!preferences.getBoolean("NOTIFIER", false))
			{
				// We are disabled, we are enabled...
				if(!SecondFragment.EnableNotifier())
				{
					// EnableNotifier returned false because one of OPLEIDING, LEERJAAR or STAMKLAS
					// is missing; no alarm was set and the flag stays false.
					Toast.makeText(this, "Voer eerst je gegevens in bij 'Rooster' om wijzigingen te ontvangen.", Toast.LENGTH_SHORT).show();
				}
				else
				{
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("NOTIFIER", true);
					editor.commit();
					
					item.setTitle(getResources().getString(R.string.action_aan));
				}
			}
			else
			{
				// We are enabled, we are disabled...
				SecondFragment.DisableNotifier();
				
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("NOTIFIER", false);
				editor.commit();
				
				item.setTitle(getResources().getString(R.string.action_uit));
			}
			return true;
		}

		// Other ids, including Home/Up, go to the default handling.
		return super.onOptionsItemSelected(item);
	}

	
	
	/**
	 * Maps page 0 to FirstFragment, 1 to SecondFragment and 2 to ThirdFragment;
	 * FragmentPagerAdapter calls getItem only when it has no fragment yet for that position, and
	 * getCount limits positions to 0 through 2.
	 */
	private class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public Fragment getItem(int pos) {
			switch (pos) {
			case 0:
				return FirstFragment.newInstance("FirstFragment, Instance 1");
			case 1:
				return SecondFragment.newInstance("SecondFragment, Instance 2");
			case 2:
				return ThirdFragment.newInstance("ThirdFragment, Instance 3");
			default:
				return null;
			}
		}

		public int getCount() {
			return 3;
		}

	    public CharSequence getPageTitle(int position)   
	    {
	    	// Titles line up with getItem, so position 1 shows "Rooster" above SecondFragment.
	    	String[] s = { "Sites", "Rooster", "Opties" };
    		return s[position];

	    }
	    
	}

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Assigned before the adapter is set, so the fragments' onCreateView and the static
		// helpers, which all read context, find it filled.
		context = this;
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
	}

	/**
	 * Shows site links picked by the stored AFDELING value; a tapped row with action 0 opens its
	 * site in a viewer, and any other row goes to startAction.
	 */
	@SuppressLint("InflateParams")
	public static class FirstFragment extends Fragment {
				
		/**
		 * One row of the list: icon resource, label, optional site string and action code (0 open
		 * site, 1 launch an app or offer it, 2 roster). The constructor reads the fragment's
		 * resources, so rows can only be built after onCreateView sets resources; a site_id of 0
		 * leaves site null, and any "!" in the site becomes "%".
		 */
		class IcoText {
			String text;
			int ico_id;
			int action;
			String site;
			
			public IcoText(int _id, int s_id, int site_id, int action_)
			{
				ico_id = _id;
				text = resources.getString(s_id);
				if(site_id != 0)
					site = resources.getString(site_id).replace("!","%");
				action = action_;
			}
		}
		
		/**
		 * Inflates list_row_image only when no recycled view is passed in, and keeps its child
		 * views in a ViewHolder tag so reuse skips findViewById.
		 */
		public class SiteAdapter extends ArrayAdapter<IcoText> {
		  private final Context context;
		  private final ArrayList<IcoText> values;

		  public SiteAdapter(Context context, ArrayList<IcoText> values) {
		    super(context, R.layout.roster_item, values);
		    this.context = context;
		    this.values = values;
		  }

		  class ViewHolder {
			    public TextView text;
			    public ImageView icon;
			    public LinearLayout lin;
			  }
		  
		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
			    View rowView = convertView;
			    // reuse views
			    if (rowView == null) {
			      LayoutInflater inflater = (LayoutInflater) context
			          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			      rowView = inflater.inflate(R.layout.list_row_image, null);
			      // configure view holder
			      ViewHolder viewHolder = new ViewHolder();
			      viewHolder.lin = (LinearLayout) rowView.findViewById(R.id.back);
			      viewHolder.text = (TextView) rowView.findViewById(R.id.text);
			      viewHolder.icon = (ImageView) rowView.findViewById(R.id.icon);
			      rowView.setTag(viewHolder);
			    }

			    // fill data
			    ViewHolder holder = (ViewHolder) rowView.getTag();
			    // Text and icon are set on every call, because a recycled row still shows the
			    // values of the position it had before.
			    holder.text.setText(values.get(position).text);			    
			    holder.icon.setImageResource(values.get(position).ico_id);


			    return rowView;
		  }
		}
		
		ListView l1;
		ArrayList<IcoText> list;
		private Resources resources;
		
		@SuppressLint("NewApi")
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.infosite_main, container, false);

			// Must come before the IcoText rows below, whose constructor reads resources.
			resources = getResources();


			// View.setAlpha exists from Honeycomb (API 11) on, so older devices keep the panel
			// fully opaque.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				LinearLayout l = (LinearLayout) v.findViewById(R.id.lin1);
				l.setAlpha(0.8f);
			}

			list = new ArrayList<IcoText>();
			int afdeling;
			SharedPreferences preferences;
			preferences = context.getSharedPreferences("CIP_ROSTER_NOTIFIER", MODE_PRIVATE);
			// Defaults to 1 when ThirdFragment has never stored a value; a value other than 0, 1
			// or 2 matches no case and leaves the list empty.
			afdeling = preferences.getInt("AFDELING", 1);

			switch(afdeling)
			{
			case 0:
				list.add(new IcoText(R.drawable.cijfers, R.string.cijferinzage, R.string.market_meta, 1));
				list.add(new IcoText(R.drawable.roster, R.string.rwijzigingen, R.string.esdoorn_rooster, 2));
				list.add(new IcoText(R.drawable.facebook, R.string.facebook_e, R.string.facebook_e_site,0));
				list.add(new IcoText(R.drawable.blogspot, R.string.blogspot_esdoorn, R.string.blogspot_esdoorn_site,0));
				break;
			case 1:
				list.add(new IcoText(R.drawable.cijfers, R.string.cijferinzage, R.string.market_meta, 1));
				// For AFDELING 1 the roster row has site_id 0 and so a null site; startAction
				// shows a toast for this case instead of opening a URI.
				list.add(new IcoText(R.drawable.roster, R.string.rwijzigingen, 0, 2));
				list.add(new IcoText(R.drawable.facebook, R.string.facebook_m, R.string.facebook_m_site,0));
				list.add(new IcoText(R.drawable.blogspot, R.string.blogspot_marienburg_onderbouw, R.string.blogspot_marienburg_site, 0));
				list.add(new IcoText(R.drawable.blogspot, R.string.blogspot_marienburg_havo_bovenbouw, R.string.blogspot_marienburg_havo_bovenbouw_site, 0));
				list.add(new IcoText(R.drawable.blogspot, R.string.blogspot_marienburg_atheneum_bovenbouw, R.string.blogspot_marienburg_atheneum_bovenbouw_site, 0));
				break;
			case 2:
				list.add(new IcoText(R.drawable.cijfers, R.string.cijferinzage, R.string.market_meta, 1));
				list.add(new IcoText(R.drawable.roster, R.string.rwijzigingen, R.string.zamenhof_rooster, 2));
				list.add(new IcoText(R.drawable.facebook, R.string.facebook_z, R.string.facebook_z_site,0));
				list.add(new IcoText(R.drawable.blogspot, R.string.blogspot_zamenhof, R.string.blogspot_zamenhof_site,0));
				break;
			}
			
			SiteAdapter ad = new SiteAdapter(context, list);
			l1 = (ListView) v.findViewById(R.id.list_sites);
			l1.setAdapter(ad);
			l1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int pos, long id) {
					
					// Rows with action 0 all carry a site string, so the URI to parse is never
					// null here.
					if(list.get(pos).action == 0)
					{
						Intent viewIntent =
								new Intent(Intent.ACTION_VIEW, Uri.parse(list.get(pos).site));
							startActivity(viewIntent);
					}
					else
					{
						startAction(pos, list.get(pos).action);
					}
					
					// Clearing the choice and refreshing the adapter redraws the list without a
					// row left marked.
					l1.clearChoices();
					((SiteAdapter) l1.getAdapter()).notifyDataSetChanged();
				}
			});
			return v;
		}

		/**
		 * Builds the fragment with its text stored under "msg" in the arguments Bundle; the pager
		 * calls this for page 0.
		 */
		public static FirstFragment newInstance(String text) {

			FirstFragment f = new FirstFragment();
			Bundle b = new Bundle();
			b.putString("msg", text);

			f.setArguments(b);

			return f;
		}
		
		/**
		 * AFDELING is read again at click time, so a change made on the settings page applies here
		 * even though the rows were built from the older value in onCreateView.
		 */
		final void startAction(int pos, int action)
		{
			SharedPreferences	preferences;
			preferences = context.getSharedPreferences("CIP_ROSTER_NOTIFIER", MODE_PRIVATE);
			int afdeling = preferences.getInt("AFDELING", 1);

			switch(action)
			{
			case 1:
				// See if transcripts app exist
				Intent LaunchIntent_student = context.getPackageManager().getLaunchIntentForPackage("nl.schoolmaster.meta");
				// getLaunchIntentForPackage returns null when the package is not installed or has
				// no launcher activity; that case leads to the install dialog.
				if(LaunchIntent_student != null)
				{
					startActivity(LaunchIntent_student);
				}
				else
				{
					// Ask the user to download meta
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					    // "Ja" opens the row's site, which for the action-1 row is the market_meta
					    // string; "Nee" only closes the dialog.
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					        	Intent viewIntent =
										new Intent(Intent.ACTION_VIEW, Uri.parse(list.get(pos).site));
									startActivity(viewIntent);
					            break;
					        case DialogInterface.BUTTON_NEGATIVE:
					            break;
					        }
					    }
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("Meta is niet geïnstalleerd. Wil je Meta installeren?").setPositiveButton("Ja", dialogClickListener)
					    .setNegativeButton("Nee", dialogClickListener).show();
				}
				break;
			case 2:
				// Go the the right roster
				if(afdeling == 1)
				{
					// Shown for AFDELING 1, where the roster row has no site; for every other
					// value the row's site is opened.
					Toast.makeText(context, "Afdeling maakt gebruik van roosternotificatie. Stel deze in om berichten te ontvangen zodra er een roosterwijziging is.", Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent viewIntent =
							new Intent(Intent.ACTION_VIEW, Uri.parse(list.get(pos).site));
						startActivity(viewIntent);
				}
				
				
				break;
			}
			

		}
		
	}
	/**
	 * Lets the user pick a class with three spinners for OPLEIDING, LEERJAAR and STAMKLAS. Once
	 * all three are stored, setList builds KLAS_STRING and fills l1 with that class's subjects
	 * from the raw data. Taps move subjects between l1 (available) and l2 (chosen), and dumpVals
	 * writes the chosen list to preferences.
	 */
	@SuppressLint("InflateParams") public static class SecondFragment extends Fragment {
	
		Spinner spin1, spin2, spin3;
		ListView l1,l2;
		ArrayList<String> available = new ArrayList<String>(), chosen = new ArrayList<String>();

		String AFDELING;
		String[] opl_afk;
		Resources resources;
		/**
		 * True while onCreateView restores a saved class, so the spinners' selection callbacks
		 * don't wipe the stored subjects. spin3's listener sets it false after its first call, and
		 * onCreateView sets it false at once when no full class is stored.
		 */
		boolean WAITING = true;
		
		SharedPreferences	preferences;
		
		
		/**
		 * values is the list passed in, not a copy. Edits to available or chosen show after
		 * notifyDataSetChanged, and dumpVals reads chosen through it.
		 */
		class StableArrayAdapter extends ArrayAdapter<String> {
		    ArrayList<String> values = new ArrayList<String>();
		    Context context;
		    public StableArrayAdapter(Context context_, int textViewResourceId, ArrayList<String> objects) {
		      super(context_, textViewResourceId, objects);
		      context = context_;
		      values = objects; 
		    }
	
			class ViewHolder {
			    public TextView text;
			  }
		    
			@SuppressLint("InflateParams") 
			@Override
			  public View getView(final int position, View convertView, ViewGroup parent) {
				    View rowView = convertView;
				    // reuse views
				    if (rowView == null) {

				      // The cast works because the context handed in is the MainActivity stored in
				      // onCreate.
				      rowView = ((MainActivity) context).getLayoutInflater().inflate(R.layout.list_row_simple, null);
				      // configure view holder
				      ViewHolder viewHolder = new ViewHolder();
				      viewHolder.text = (TextView) rowView.findViewById(R.id.line);
				      rowView.setTag(viewHolder);
				    }

				    // fill data
				    ViewHolder holder = (ViewHolder) rowView.getTag();
				    holder.text.setText(values.get(position));

				    return rowView;
			}
			      
		  } 
		
		  String KLAS_STRING;
		  /**
		   * The stored STAMKLAS position indexes this array, so position 1 stands for "B".
		   */
		  final static String[] stamklassen = { "A", "B", "C", "D", "E", "F", "G", "H", "I" };
		  
		@SuppressLint("NewApi")
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.info_main, container, false);

			resources = getResources();
			preferences = context.getSharedPreferences("CIP_ROSTER_NOTIFIER", MODE_PRIVATE);
			
			// This AFDELING is a string resource used as the first part of KLAS_STRING, separate
			// from the AFDELING preference key.
			AFDELING = resources.getString(R.string.afdeling);
			opl_afk = resources.getStringArray(R.array.opleidingen_afkortingen);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				LinearLayout l = (LinearLayout) v.findViewById(R.id.lin1);
				l.setAlpha(0.8f);
				l = (LinearLayout) v.findViewById(R.id.lin2);
				l.setAlpha(0.8f);
				l = (LinearLayout) v.findViewById(R.id.lin3);
				l.setAlpha(0.8f);
			}

			String[] list1 = getResources().getStringArray(R.array.opleidingen);
			
		    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(context,
		            R.layout.spinner_item, list1);

		    spin1 = (Spinner) v.findViewById(R.id.spinner1);
		    spin2 = (Spinner) v.findViewById(R.id.spinner2);
		    // spin2 and spin3 start enabled only if their value was stored earlier; otherwise the
		    // listener of the spinner above enables them once it fills their adapter.
		    spin2.setEnabled(preferences.contains("LEERJAAR"));
		    spin3 = (Spinner) v.findViewById(R.id.spinner3);
		    spin3.setEnabled(preferences.contains("STAMKLAS"));

		    
		    // apply data adapters to spinners
		    spin1.setAdapter(adapter1);
		    
		    
		    spin1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    	   @Override
		    	   public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

		    		   // Reporting the position that is already stored does nothing, so only a
		    		   // real change rewrites OPLEIDING and rebuilds the year list.
		    		   if(preferences.getInt("OPLEIDING", -1) != position)
		    		   {

		    			   SharedPreferences.Editor editor = preferences.edit(); 
		    			   editor.putInt("OPLEIDING", position);
		    			   editor.commit();
		    			   
		    			   // leerjaren gives the number of years for each OPLEIDING; a value of 4
		    			   // fills spin2 with "1" to "4", and spin2 position i stands for year
		    			   // i+1.
		    			   int[] leerjaren = resources.getIntArray(R.array.leerjaren);
		    			   int size = leerjaren[position];
	    			   
		    			   String[] list = new String[size];
		    			   for(int i=0; i<size; i++)
		    			   {
		    				   list[i] = String.valueOf(i+1);
		    			   }
		    			   ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context,
			   					  R.layout.spinner_item, list);
		    			   spin2.setAdapter(adapter2);
		    			   spin2.setEnabled(true);
		    			   
		    			   // With a full class stored and the restore phase over, a change means
		    			   // the stored subjects belong to another class. PrefHandler's store, the
		    			   // VAK entries and the notifier are cleared before setList rebuilds the
		    			   // lists.
		    			   if(checkKlas())
		    			   {
				    		   if(!WAITING)
				    		   {
					    		   // Different values are set, reset everything
									PrefHandler.clearStore(context);
									ClearVals();
									MainActivity.disableNotifier();
				    		   }
			    			   setList();
		    			   }
		    			   
		    		   }
		    	   }

		    	   @Override
		    	   public void onNothingSelected(AdapterView<?> arg0) {
		    	   }
		    	});

		    spin2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    	   @Override
		    	   public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
		    		   // Same pattern for LEERJAAR; spin3 always gets the fixed stamklassen
		    		   // letters.
		    		   if(preferences.getInt("LEERJAAR", -1) != position)
		    		   {

		    			   SharedPreferences.Editor editor = preferences.edit(); 
		    			   editor.putInt("LEERJAAR", position);
		    			   editor.commit();
		    			   
		    			   ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context,
			   					  R.layout.spinner_item, stamklassen);
		    			   spin3.setAdapter(adapter2);
		    			   spin3.setEnabled(true);
		    			   
		    			   // Here only the clearing depends on checkKlas and WAITING. setList runs
		    			   // after every LEERJAAR change and reads STAMKLAS as 0 when none is
		    			   // stored yet.
		    			   if(checkKlas())
				    		   if(!WAITING)
				    		   {
					    		   // Different values are set, reset everything
									PrefHandler.clearStore(context);
									ClearVals();
									MainActivity.disableNotifier();
				    		   }
			    			   setList();
		    		   }
		    	   }

		    	   @Override
		    	   public void onNothingSelected(AdapterView<?> arg0) {
		    	   }
		    	});
		    spin3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    	   @Override
		    	   public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
		    		   if(preferences.getInt("STAMKLAS", -1) != position)
		    		   {
		    			   SharedPreferences.Editor editor = preferences.edit(); 
		    			   editor.putInt("STAMKLAS", position);
		    			   editor.commit();
		    			   
		    			   if(checkKlas())
		    			   {
				    		   if(!WAITING)
				    		   {
					    		   // Different values are set, reset everything
									PrefHandler.clearStore(context);
									ClearVals();
									MainActivity.disableNotifier();
				    		   }
			    			   setList();
		    			   }
		    		   }

		    		   // spin3's first reported selection ends the restore phase, so every later
		    		   // class change counts as the user's and resets the stored subjects.
		    		   if(WAITING)
		    			   WAITING = false;
		    	   }

		    	   @Override
		    	   public void onNothingSelected(AdapterView<?> arg0) {
		    	   }
		    	});
		    
			l1 = (ListView) v.findViewById(R.id.list1);
			l2 = (ListView) v.findViewById(R.id.list2);

			l1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					
					// The item is read before it is removed. Chosen is re-sorted after the add,
					// and both adapters hold these same lists, so notifyDataSetChanged shows the
					// move and dumpVals stores the new chosen list.
					String item = (String) parent.getItemAtPosition(position);
					available.remove(position);
					chosen.add(item);

					java.util.Collections.sort(chosen);
					((StableArrayAdapter)l1.getAdapter()).notifyDataSetChanged();
					((StableArrayAdapter)l2.getAdapter()).notifyDataSetChanged();
					dumpVals();
				}

			});
			l2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {

					String item = (String) parent.getItemAtPosition(position);
					chosen.remove(position);
					available.add(item);

					java.util.Collections.sort(available);
					((StableArrayAdapter)l1.getAdapter()).notifyDataSetChanged();
					((StableArrayAdapter)l2.getAdapter()).notifyDataSetChanged();
					dumpVals();
				}

			});
			
			Button b = (Button) v.findViewById(R.id.button_roster);
			b.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                	
                	// The roster view opens only with NOTIFIER on, and opening it also finishes
                	// MainActivity.
                	if(!preferences.getBoolean("NOTIFIER", false))
        			{
                		Toast.makeText(context, "Roosternotificatie staat uitgeschakeld.", Toast.LENGTH_SHORT).show();
        			}
                	else
                	{
	                	Intent myIntent = new Intent(context, RosterView.class);
	                	SecondFragment.this.startActivity(myIntent);

						((MainActivity) context).finish();
                	}
                }
            });
			// Must run before setList, which filters data by KLAS_STRING.
			readTxt();
			
			// A stored class is restored while WAITING is still true, so the spinner callbacks for
			// these selections don't clear anything; the year list length comes from leerjaren at
			// the saved OPLEIDING.
			if(checkKlas())
			{
				int opl = preferences.getInt("OPLEIDING", 0);
				
				int[] leerjaren = resources.getIntArray(R.array.leerjaren);
				int size = leerjaren[opl];
				   
				String[] list = new String[size];
				for(int i=0; i<size; i++)
				{
					list[i] = String.valueOf(i+1);
				}
				
				spin1.setSelection(opl);
				ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context,
   					  				R.layout.spinner_item, list);
				spin2.setAdapter(adapter2);
				spin2.setSelection(preferences.getInt("LEERJAAR", 0));
				spin2.setEnabled(true);
				ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(context,
   					  				R.layout.spinner_item, stamklassen);
				spin3.setAdapter(adapter3);
				spin3.setSelection(preferences.getInt("STAMKLAS", 0));
				spin3.setEnabled(true);

				setList();
			}else
			{
				// Without a full stored class nothing is restored, so the next spinner change
				// already counts as the user's.
				WAITING = false;
			}
			
			return v;
			
		}

		/**
		 * Pairs of class code and subject read from the raw file; setList keeps the subjects whose
		 * code equals KLAS_STRING.
		 */
		ArrayList<String[]>		data = new ArrayList<String[]>();
		/**
		 * Reads R.raw.gpu002 line by line with the platform default charset and splits each line
		 * on tabs. A line with at least 7 fields yields fields 4 and 6 with double quotes removed,
		 * kept only if neither is empty: fields 4 and 6 of "\"a\"" and "\"b\"" give {a, b}. An
		 * IOException stops reading and keeps the rows read so far; closing the reader in finally
		 * also closes the stream.
		 */
		private void readTxt()
		{
			InputStream isr = this.getResources().openRawResource(R.raw.gpu002);
			InputStreamReader inputreader = new InputStreamReader(isr);

			data.clear();
			try {
				String line;
				BufferedReader br = new BufferedReader(inputreader);
				while((line = br.readLine())!=null)
				{
					String[] split, combi;
					split = line.split("\t");
					if(split.length > 6)
					{
						combi = new String[2];
						combi[0] = split[4].replace("\"","");
						combi[1] = split[6].replace("\"","");
						if(!combi[0].equals("") && !combi[1].equals(""))
							data.add(combi);
					}

				}
			} catch (IOException e) {
			} finally {
				try { inputreader.close(); } catch (IOException e) { }
			}

		}
		/**
		 * Builds KLAS_STRING as the AFDELING string, then opl_afk[OPLEIDING], then LEERJAAR+1,
		 * then stamklassen[STAMKLAS]; OPLEIDING 0, LEERJAAR 2 and STAMKLAS 1 give AFDELING +
		 * opl_afk[0] + "3" + "B". Subjects of matching rows fill available. The stored VAK entries
		 * fill chosen and are taken out of available, and both lists get new adapters.
		 */
		public void setList()
		{
			int i,opl;
			KLAS_STRING = AFDELING;
			String[] opl_afk = resources.getStringArray(R.array.opleidingen_afkortingen);
			opl = preferences.getInt("OPLEIDING", 0);
			KLAS_STRING += opl_afk[opl];
			KLAS_STRING += String.valueOf((preferences.getInt("LEERJAAR", 0)+1));
			KLAS_STRING += stamklassen[preferences.getInt("STAMKLAS", 0)];

			available.clear();
			chosen.clear();

			int data_size = data.size();
			for(i=0; i<data_size; i++)
			{
				if(data.get(i)[0].equals(KLAS_STRING))
				{
					available.add(data.get(i)[1]);
				}
			}
			
			// The HashSet drops duplicate subjects but loses their order, which is why available
			// is sorted again afterwards.
			HashSet<String> hs = new HashSet<String>();
			hs.addAll(available);
			available.clear();
			available.addAll(hs);
			
			java.util.Collections.sort(available);
			// Chosen becomes a new list, and the new l2 adapter below is built on it; dumpVals
			// later reads this same list through that adapter.
			chosen = new ArrayList<String>();
		    
			int vakken = preferences.getInt("VAKKEN", 0);
			String vak;
			for(i=0; i<vakken; i++)
			{
				// "<geen>" is used only if a VAK key below the stored VAKKEN count is missing.
				vak = preferences.getString("VAK"+String.valueOf(i), "<geen>");
				chosen.add(vak);
			}

			// Every copy of each chosen subject leaves available; walking j downwards keeps
			// removals from shifting indexes not yet checked.
			for(i=0; i<vakken; i++)
			{
				int size = available.size();
				vak = chosen.get(i);
				for(int j=size-1; j>=0; j--)
				{
					if(available.get(j).equals(vak))
						available.remove(j);
				}
			}
			
			l1.setAdapter(new StableArrayAdapter(context,
					  android.R.layout.simple_list_item_1, available));			
			l2.setAdapter(new StableArrayAdapter(context,
					  android.R.layout.simple_list_item_1, chosen));
		}
		public static SecondFragment newInstance(String text) {

			SecondFragment f = new SecondFragment();
			Bundle b = new Bundle();
			b.putString("msg", text);

			f.setArguments(b);

			return f;
		}
		
		
		/**
		 * Removes VAK0 to VAKn-1 for the stored count n and KLAS, sets VAKKEN to 0 and empties
		 * chosen. The casts need l1 and l2 to already hold the adapters from setList.
		 */
		public void ClearVals()
		{
			int i;
			int size = preferences.getInt("VAKKEN", 0);

	    	SharedPreferences.Editor editor = preferences.edit(); 
			for(i=0; i<size; i++)
			{
				editor.remove("VAK"+String.valueOf(i));
			}
			editor.remove("KLAS");
			editor.putInt("VAKKEN", 0);
	    	editor.commit();
			chosen.clear();
			
			((StableArrayAdapter)l1.getAdapter()).notifyDataSetChanged();
			((StableArrayAdapter)l2.getAdapter()).notifyDataSetChanged();
		}
		
		/**
		 * Removes the old VAK keys before writing the new ones, so a shorter list leaves nothing
		 * stale behind: going from 3 subjects to 2 removes VAK2. The new list is read from l2's
		 * adapter, and everything goes out in one commit.
		 */
		public void dumpVals()
		{
			int i;
			int size = preferences.getInt("VAKKEN", 0);
	    	SharedPreferences.Editor editor = preferences.edit(); 
			for(i=0; i<size; i++)
			{
				editor.remove("VAK"+String.valueOf(i));
			}
			editor.remove("KLAS");
			ArrayList<String> m = ((StableArrayAdapter)l2.getAdapter()).values;
			size = m.size();
			editor.putInt("VAKKEN", size);
			for(i=0; i<size; i++)
			{
				editor.putString("VAK"+String.valueOf(i),m.get(i));
			}
			// KLAS records the class code that the stored subjects were picked for.
			editor.putString("KLAS", KLAS_STRING);
			editor.commit();
		}
		
		/**
		 * The request code and the intent must be identical in setRecurringAlarm,
		 * DisableNotifier and disableNotifier, or cancel will not find the alarm.
		 */
		private static final int NOTIFIER_ID = 556723;
		/**
		 * 10*60*1000 = 600000 ms, so the alarm repeats every ten minutes.
		 */
		private static final long REPEAT_TIME_MS = 10*60*1000;
		/**
		 * FLAG_CANCEL_CURRENT replaces any matching earlier PendingIntent. A start time of 0 under
		 * RTC_WAKEUP lies in the past, so the first broadcast is due at once, and later ones
		 * follow every REPEAT_TIME_MS and wake the device.
		 */
		public static void setRecurringAlarm(Context context) {
			 
			Intent downloader = new Intent(context, MyStartServiceReceiver.class);
	        downloader.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
	        		NOTIFIER_ID, downloader, PendingIntent.FLAG_CANCEL_CURRENT);
	        AlarmManager alarmManager = (AlarmManager) context
	                .getSystemService(Context.ALARM_SERVICE);
	        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
	                0L,   //start now
	                REPEAT_TIME_MS, //repeating interval
	                pendingIntent);
	    }
		
		/**
		 * Requires OPLEIDING, LEERJAAR and STAMKLAS to exist. Otherwise it returns false with no
		 * alarm and no flag change; on success it schedules the alarm, sets NOTIFIER and shows
		 * notifier_on.
		 */
		public static boolean EnableNotifier()
		{
			boolean result = true;
			SharedPreferences preferences = context.getSharedPreferences("CIP_ROSTER_NOTIFIER", MODE_PRIVATE);
			if(!(preferences.contains("OPLEIDING") &&
			preferences.contains("LEERJAAR") &&
			preferences.contains("STAMKLAS")))
			{
				result = false;
			}
			else
			{
				setRecurringAlarm(context);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("NOTIFIER", true);
				editor.commit();
				Toast.makeText(context, context.getResources().getString(R.string.notifier_on), Toast.LENGTH_SHORT).show();
			}
			return result;
		}
		
		/**
		 * Cancels the alarm with a PendingIntent built the same way as in setRecurringAlarm, then
		 * clears NOTIFIER. Unlike MainActivity.disableNotifier, it runs whatever the flag holds
		 * and leaves the menu title to its caller.
		 */
		public static void DisableNotifier()
		{
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent downloader = new Intent(context, MyStartServiceReceiver.class);
	        downloader.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
	        		NOTIFIER_ID, downloader, PendingIntent.FLAG_CANCEL_CURRENT);
	        alarmManager.cancel(pendingIntent);
			SharedPreferences preferences = context.getSharedPreferences("CIP_ROSTER_NOTIFIER", MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("NOTIFIER", false);
			editor.commit();
			Toast.makeText(context, context.getResources().getString(R.string.notifier_off), Toast.LENGTH_SHORT).show();
		}
		
		/**
		 * Checks only that the three keys exist, not their values, so positions 0 count as set.
		 */
		public static boolean checkKlas()
		{
			SharedPreferences	preferences;
			preferences = context.getSharedPreferences("CIP_ROSTER_NOTIFIER", MODE_PRIVATE);
			
			return (preferences.contains("OPLEIDING") &&
					preferences.contains("LEERJAAR") &&
					preferences.contains("STAMKLAS"));
		}
		  
		  
	}
	/**
	 * Settings page that writes AFDELING from a spinner and the SOUND and VIBRATE flags from two
	 * checkboxes as soon as they change.
	 */
	public static class ThirdFragment extends Fragment {
	
		private Spinner spin1;
		SharedPreferences	preferences;
		private CheckBox sound,vibrator;
		

		@SuppressLint("NewApi")
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.settings_main, container, false);

			preferences = context.getSharedPreferences("CIP_ROSTER_NOTIFIER", MODE_PRIVATE);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				LinearLayout l = (LinearLayout) v.findViewById(R.id.lin1);
				l.setAlpha(0.8f);
				l = (LinearLayout) v.findViewById(R.id.lin2);
				l.setAlpha(0.8f);
			}

			String[] list1 = getResources().getStringArray(R.array.afdelingen);
			
		    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(context,
		            R.layout.spinner_item, list1);

		    spin1 = (Spinner) v.findViewById(R.id.spinner1);

		    
		    // apply data adapters to spinners
		    spin1.setAdapter(adapter1);
		    spin1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    	   @Override
		    	   public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
		    		   // Only a position that differs from the stored one is written;
		    		   // FirstFragment reads AFDELING when it builds its list and again in
		    		   // startAction.
		    		   if(preferences.getInt("AFDELING", -1) != position)
		    		   {
		    			   SharedPreferences.Editor editor = preferences.edit(); 
		    			   editor.putInt("AFDELING", position);
		    			   editor.commit();
		    		   }
		    	   }

		    	   @Override
		    	   public void onNothingSelected(AdapterView<?> arg0) {
		    	   }
		    	});
		    // On first run no AFDELING is stored, so 1 is written and selected, the same default
		    // FirstFragment falls back to.
		    int afd = preferences.getInt("AFDELING", -1);
		    if(afd == -1)
		    {
		    	SharedPreferences.Editor editor = preferences.edit(); 
		    	editor.putInt("AFDELING", 1);
		    	editor.commit();
		    	spin1.setSelection(1);
		    }
		    else
		    {
		    	spin1.setSelection(afd);
		    }

		    sound = (CheckBox) v.findViewById(R.id.sound_check);
		    // When never stored, SOUND reads as false and VIBRATE as true; each checkbox change is
		    // committed at once.
		    sound.setChecked(preferences.getBoolean("SOUND", false));
		    sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					SharedPreferences.Editor edit = preferences.edit();
					edit.putBoolean("SOUND", isChecked);
					edit.commit();
				}
			});
		    vibrator = (CheckBox) v.findViewById(R.id.vibrate_check);
		    vibrator.setChecked(preferences.getBoolean("VIBRATE", true));
		    vibrator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					SharedPreferences.Editor edit = preferences.edit();
					edit.putBoolean("VIBRATE", isChecked);
					edit.commit();
				}
			});
		    return v;
		}

		/**
		 * Builds the settings fragment with its text under "msg"; the pager calls this for page 2.
		 */
		public static ThirdFragment newInstance(String text) {

			ThirdFragment f = new ThirdFragment();
			Bundle b = new Bundle();
			b.putString("msg", text);

			f.setArguments(b);

			return f;
		}


	}
		  
}
