package com.galmera.assistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galmera.assistant.account.PowerBabaAccount;

/**
 * Shown by SplashActivity while Utility.isPandaActivated is false. The Activate button asks the
 * PowerBaba account service. Only an accepted activation stores "pandaActivated" and opens
 * MainActivity; a refusal is shown and the screen stays.
 */
public class ActivatePandaActivity extends Activity {

	TextView activateTextview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_activate_panda);

		activateTextview = (TextView) findViewById(R.id.activate_textview);

		Button activateButton = (Button) findViewById(R.id.activate_button);
		activateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PowerBabaAccount.activate(ActivatePandaActivity.this)) {
					// The same default-preferences key that Utility.isPandaActivated reads
					PreferenceManager.getDefaultSharedPreferences(ActivatePandaActivity.this)
							.edit().putBoolean("pandaActivated", true).commit();

					Intent i = new Intent(ActivatePandaActivity.this, MainActivity.class);
					startActivity(i);
					finish();
				} else {
					activateTextview.setText(R.string.activate_panda_refused);
				}
			}
		});
	}

}
