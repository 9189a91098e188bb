/*
 * Menu screen that starts one of two games and, on first run, copies a bundled database resource
 * into the app's databases directory. Both games are started for a result under one request code.
 * Any result carrying that code resets two quest progress values in the default shared
 * preferences.
 */
package com.galmera.assistant;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.galmera.assistant.casual.DiamondsTapMainActivity;
import com.galmera.assistant.casual.PushBoxesMainMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CasualActivity extends Activity {

	Button play1Button, play2Button;
	SharedPreferences sharedPrefs;

	/**
	 * Shared by both game buttons, so onActivityResult cannot tell which game returned.
	 */
	int playRequestCode = 102;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_casual);

		play1Button = (Button)findViewById(R.id.play1_button);
		play2Button = (Button)findViewById(R.id.play2_button);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		play1Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(CasualActivity.this, DiamondsTapMainActivity.class);
				startActivityForResult(intent, playRequestCode);

			}
		});

		play2Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(CasualActivity.this, PushBoxesMainMenu.class);
				startActivityForResult(intent, playRequestCode);

			}
		});

		// Copy the bundled database into the app's databases directory on first run
		String databasepath = getFilesDir().getPath().toString().replace("files", "databases") + "/";
		// Built from the files directory path with every "files" replaced, so a path ending in
		// "/files" becomes ".../databases/" and the database is named fourinone inside it.
		String databasefilename = databasepath + "fourinone";

		// The copy runs only when the file is absent, so an existing database is never
		// overwritten.
		if (!(new File(databasefilename)).exists())
		{
			try 
			{
				File dir = new File(databasepath);
				if (!dir.exists())
				{
					// mkdir creates only the last path level and its result is not checked; a
					// failure surfaces when the output stream opens.
					dir.mkdir();
				}

				try (InputStream myInput = getResources().openRawResource(R.raw.fourinone);
					FileOutputStream myOutput = new FileOutputStream(databasefilename))
				{
					byte[] buffer = new byte[8192];
					int length;

					// read returns -1 at end of stream, which ends the loop.
					while ((length = myInput.read(buffer))>0)
					{
						myOutput.write(buffer, 0, length);
					}
				}
			}
			catch (Exception e) 
			{
				// Any failure during the copy removes the part-written file and closes this screen.
				new File(databasefilename).delete();
				finish();
			}
		}

	}

	@Override
	public void onBackPressed() {
		finish();
		// Called after finish so these slide animations replace the default exit transition.
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode and data are ignored, so leaving either game, even by cancelling, zeroes both
		// values.
		if (requestCode == playRequestCode)
		{
			sharedPrefs.edit().putLong("QuestProcessTimer", 0).commit();
			sharedPrefs.edit().putInt("QuestProcessValue", 0).commit();
		}
	}
}
