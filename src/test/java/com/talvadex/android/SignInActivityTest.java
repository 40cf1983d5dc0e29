/*
 * Tests SignInActivity on its own. Each test builds it from the extras Mainframe passes and checks
 * what it shows, what it returns on sign-in, how it rejects an empty field, how it renders a
 * previous error code and what its menus do.
 */
package com.talvadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest
{
	private static SignInActivity open(String username, String password, String domain, boolean fRemember, int hrError)
	{
		// The same keys come back in the result intent. An error of 0 means no previous error,
		// which leaves a single space in the error label.
		Intent intent = new Intent().putExtra("UsernameProperty", username).putExtra("PasswordProperty", password)
				.putExtra("DomainProperty", domain).putExtra("RememberPassword", fRemember)
				.putExtra("PreviousSignInError", hrError);
		return Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void goodFormReturnsTheTrimmedFieldsAndTheCheckbox()
	{
		SignInActivity screen = open(" alice@example.com ", " pass ", " example.com ", false, 0);
		// The fields show the extras as given, spaces included.
		assertEquals(" alice@example.com ", text(screen, R.id.txtUsername));
		assertEquals(" pass ", text(screen, R.id.txtPassword));
		assertEquals(" example.com ", text(screen, R.id.txtDomain));
		assertFalse(((CheckBox) screen.findViewById(R.id.cbRememberPassword)).isChecked());
		assertEquals(" ", text(screen, R.id.PreviousSignInError));

		screen.findViewById(R.id.btnSignIn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		// Username and domain come back trimmed, while the password keeps its spaces.
		assertEquals("alice@example.com", result.getStringExtra("UsernameProperty"));
		assertEquals(" pass ", result.getStringExtra("PasswordProperty"));
		assertEquals("example.com", result.getStringExtra("DomainProperty"));
		assertFalse(result.getBooleanExtra("RememberPassword", true));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void emptyFieldShowsTheErrorAndReturnsNothing()
	{
		for (int id : new int[] { R.id.txtUsername, R.id.txtPassword, R.id.txtDomain })
		{
			SignInActivity screen = open("alice@example.com", "pass", "example.com", true, 0);
			((EditText) screen.findViewById(id)).setText(id == R.id.txtPassword ? "" : "  ");
			screen.findViewById(R.id.btnSignIn).performClick();
			assertEquals(screen.getString(R.string.esRequiredFieldIsEmpty), text(screen, R.id.PreviousSignInError));
			assertFalse(screen.isFinishing());
		}
	}

	@Test
	public void previousErrorShowsItsMessageOrTheGenericOneWithTheCode()
	{
		// Null fields are accepted; a known code shows its own message, and the checkbox follows
		// the extra.
		SignInActivity screen = open(null, null, null, true, -2138963707);
		assertEquals("Wrong username or password.", text(screen, R.id.PreviousSignInError));
		assertTrue(((CheckBox) screen.findViewById(R.id.cbRememberPassword)).isChecked());
		// An unknown code falls back to the generic message with the number in it.
		assertEquals("Sign-in failed (error -5).", text(open(null, null, null, true, -5), R.id.PreviousSignInError));
	}

	@Test
	public void menusExitWithCanceledAndOpenHelp()
	{
		SignInActivity screen = open("alice@example.com", "pass", "example.com", true, 0);
		shadowOf(screen).clickMenuItem(R.id.menu_help);
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://help.example/android/", browser.getDataString());

		shadowOf(screen).clickMenuItem(R.id.menu_exit);
		// Exit leaves with RESULT_CANCELED and finishes the screen.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}
}
