package de.nordezo.lovibond;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.LinearLayout;

/**
 * The activity loads the Start-Screen Picture at the App start
 * and then starts the LoginActivity.
 * 
 * @see LoginActivity
 */
public class SplashActivity extends Activity {
	protected boolean _active = true;
	protected int _splashTime = 700; // time to display the splash screen in ms

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splashscreen);
		LinearLayout ll = (LinearLayout) findViewById(R.id.splashScreen);
		
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ll.setBackgroundResource(R.drawable.splashscreen_landscape);
		} else {
			ll.setBackgroundResource(R.drawable.splashscreen);
		}

		// Waits in 100 ms steps up to _splashTime, so 700 ms means 7 steps. Clearing _active ends
		// the wait early. The finally block opens LoginActivity and closes the splash even when
		// the thread is interrupted.
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				try {
					int waited = 0;
					while (_active && (waited < _splashTime)) {
						sleep(100);
						if (_active) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
					// do nothing
				} finally {					
					startActivity(new Intent(
							SplashActivity.this,
							LoginActivity.class));
					finish();
				}
			}
		};
		splashTread.start();
	}
}
