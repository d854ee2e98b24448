/*
 * Gates entry to MainActivity behind a typed password that is compared with string resources, and
 * remembers a successful login in the private "CIP" preferences so later launches skip the form. A
 * teacher password stores IS_PASS as 1 and the student password stores 2; either way StartMode
 * opens MainActivity and finishes this screen, so Back does not return here.
 */
package talvarel.cip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

public class LoginActivity extends Activity
{
	private EditText input;
	private Button login_button;
	private Resources resources;
	private SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		resources = getResources();
		// Find references
		input = (EditText) findViewById(R.id.password);
		input.setTextColor(Color.BLACK);
		login_button = (Button) findViewById(R.id.login_button);
		login_button.setOnClickListener(new View.OnClickListener()
		{
			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(View v)
			{
				// The input is lowercased with a fixed locale, so a resource password only ever
				// matches if it is itself lowercase.
				String inp = input.getText().toString().toLowerCase(Locale.UK);
				if (inp.equals(resources.getString(R.string.pass_teacher_1)) || inp.equals(resources.getString(R.string.pass_teacher_2)))
				{
					SharedPreferences.Editor edit = preferences.edit();
					edit.putInt("IS_PASS", 1);
					edit.commit();
					StartMode();
				} else if (inp.equals(resources.getString(R.string.pass_student)))
				{
					SharedPreferences.Editor edit = preferences.edit();
					edit.putInt("IS_PASS", 2);
					edit.commit();
					StartMode();
				} else
					Toast.makeText(LoginActivity.this, resources.getString(R.string.incorrect), Toast.LENGTH_SHORT).show();
			}
		});
		// Assigned after the listener is attached; the listener reads it only on a click, which
		// cannot happen before onCreate has finished. Any nonzero IS_PASS, teacher or student,
		// skips straight on.
		preferences = getSharedPreferences("CIP", Context.MODE_PRIVATE);
		if (preferences.getInt("IS_PASS", 0) != 0)
			StartMode();
	}

	private void StartMode()
	{
		Intent myIntent = new Intent(this, MainActivity.class);
		startActivity(myIntent);
		finish();
	}
}
