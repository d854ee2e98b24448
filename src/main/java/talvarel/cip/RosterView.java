/*
 * Shows the roster changes saved by PrefHandler as a list, one row per change with its
 * weekday-and-date line above its description; it is the screen the change notification opens.
 * Rows are read once in onCreate, so changes stored while the screen is open appear only when it
 * is recreated. An empty list shows a toast, and the menu can switch to MainActivity or close the
 * screen.
 */
package talvarel.cip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class RosterView extends ActionBarActivity
{
	ListView rosterList;
	ArrayList<String[]> rosters;

	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rosterview_main);
		// setAlpha exists only from Honeycomb onward, hence the version guard.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			LinearLayout lin = (LinearLayout) findViewById(R.id.lin1);
			lin.setAlpha(0.8f);
		}
		rosterList = (ListView) findViewById(R.id.list_roster);
		rosters = (new PrefHandler(this)).readRosters();
		rosterList.setAdapter( new RosterAdapter(this, rosters ) );
		if( rosters.size() == 0 )
			Toast.makeText(this, "Geen roosterwijzigingen gevonden", Toast.LENGTH_SHORT).show();
		Button closeButton = (Button) findViewById(R.id.button_close);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.roster_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_to_cip)
		{
			Intent myIntent = new Intent(this, MainActivity.class);
			startActivity(myIntent);
			finish();
		} else if (id == R.id.action_close)
		{
			finish();			
		}
		else
			return super.onOptionsItemSelected(item);
		// Reached only for the two handled items, marking them as consumed.
		return true;
	}
	
	public class RosterAdapter extends ArrayAdapter<String[]>
	{
		private final Context context;
		private final ArrayList<String[]> values;
		/**
		 * Drawable resource ids, alternated by row position.
		 */
		private int Blue, Green;

		public RosterAdapter(Context context, ArrayList<String[]> values)
		{
			super(context, R.layout.roster_item, values);
			this.context = context;
			this.values = values;
			Blue = R.drawable.blue_rect;
			Green = R.drawable.green_rect;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView = convertView;
			// reuse views
			if (rowView == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.roster_item, null);
				// configure view holder
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.lin = (LinearLayout) rowView.findViewById(R.id.back);
				viewHolder.top = (TextView) rowView.findViewById(R.id.top);
				viewHolder.down = (TextView) rowView.findViewById(R.id.down);
				rowView.setTag(viewHolder);
			}
			// fill data
			ViewHolder holder = (ViewHolder) rowView.getTag();
			// Even positions are blue and odd ones green. The background is set on every bind
			// because a recycled row keeps its old one.
			holder.lin.setBackgroundResource(position % 2 == 0 ? Blue : Green);
			// Index 0 is the formatted date and index 1 the change text, matching the row order
			// built in readRosters.
			holder.top.setText(values.get(position)[0]);
			holder.down.setText(values.get(position)[1]);			
			return rowView;
		}
		class ViewHolder
		{
			public LinearLayout lin;
			public TextView top;
			public TextView down;
		}
	}
}
