package talvarel.cip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the repeating alarm of SecondFragment.setRecurringAlarm and starts the roster check.
 */
public class MyStartServiceReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		context.startService(new Intent(context, MyService.class));
	}
}
