/*
 * Handles the login screen. The button passes the trimmed name and the raw password to login,
 * which refuses empty input, hashes the password, and then either creates the user or compares the
 * stored hash. On success the name is written under "loggedUser" in the "lovilog" preferences,
 * MainActivity starts and this screen finishes.
 */
package de.nordezo.lovibond;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import de.nordezo.lovibond.database.UserDataSource;
import de.nordezo.lovibond.object.User;

/**
 * Logs a user in by name and password and then starts MainActivity. A name that is not stored yet
 * is created with the given password, since no other screen creates users. Only the password's
 * SHA-256 hash is stored and compared.
 * 
 * @see MainActivity
 */
public class LoginActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		final EditText nameInput = (EditText) findViewById(R.id.loginName);
		final EditText passwordInput = (EditText) findViewById(R.id.loginPassword);
		Button loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the name is trimmed. Spaces in a password are part of it.
				login(nameInput.getText().toString().trim(), passwordInput.getText().toString());
			}
		});
	}

	private void login(String name, String password) {
		// A name made only of spaces is empty after trimming and is refused here.
		if (name.length() == 0 || password.length() == 0) {
			Toast.makeText(this, getString(R.string.loginEmpty), Toast.LENGTH_LONG).show();
			return;
		}
		String passwordHash = hash(password);
		UserDataSource userDataSource = new UserDataSource(this);
		userDataSource.open();
		User user = userDataSource.getUserByName(name);
		if (user == null) {
			// A new user is stored with visible 1 and logged in at once.
			userDataSource.createUser(new User(name, passwordHash, 1));
		} else if (!passwordHash.equals(user.getPasswordHash())) {
			userDataSource.close();
			Toast.makeText(this, getString(R.string.loginWrongPassword), Toast.LENGTH_LONG).show();
			return;
		}
		userDataSource.close();

		// commit writes synchronously, so the name is stored before MainActivity starts.
		getSharedPreferences("lovilog", Context.MODE_PRIVATE).edit().putString("loggedUser", name).commit();
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	private static String hash(String password) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
				// Two lowercase hex digits per byte, so each stored hash is 64 characters long.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 is a required MessageDigest algorithm on every Java platform, so this is not
			// expected to run.
			throw new IllegalStateException(e);
		}
	}
}
