/*
 * Collects a username, password, domain and remember-password flag for sign-in. The fields are
 * prefilled from the launching Intent, and the values are returned in a RESULT_OK Intent only when
 * none of the three text fields is empty. A caller may also pass a nonzero status code under
 * PreviousSignInError. onCreate looks that code up in the status-to-message table and shows the
 * matching text, or a generic formatted message. The Exit menu item finishes with RESULT_CANCELED
 * instead.
 */
package com.talvadex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class SignInActivity
	extends Activity
{
	/**
	 * These keys are shared by the incoming Intent and the result Intent, so the caller writes and
	 * reads both with the same constants.
	 */
	public final static String UsernameProperty = "UsernameProperty";
	public final static String PasswordProperty = "PasswordProperty";
	public final static String DomainProperty = "DomainProperty";
	public final static String RememberPassword = "RememberPassword";
	/**
	 * This key is read only from the incoming Intent; it holds an int status code where 0 means
	 * there is no earlier error to show.
	 */
	public final static String PreviousSignInError = "PreviousSignInError";

	/**
	 * The view is made focusable, also in touch mode, before focus is requested, because
	 * requestFocus does nothing on a view that cannot take focus; a null view is ignored.
	 */
	private static void setFocus(View view)
	{
		if (view != null)
		{
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.requestFocus();
		}
	}

	/**
	 * Each entry pairs one sign-in status code with a string resource id.
	 */
	private class _StatusToMsgMapEntry
	{
		public int m_hr;
		public int m_msg;

		public _StatusToMsgMapEntry(int hr, int msg)
		{
			m_hr = hr;
			m_msg = msg;
		}
	}

	// Maps sign-in status codes to error messages
	private _StatusToMsgMapEntry []c_SignInView_StatusToMsgMap =
	{
		new _StatusToMsgMapEntry(-2138963966, R.string.esProtocolNotMatch),
		new _StatusToMsgMapEntry(-2138963965, R.string.esSoftwareVersionNotMatch),
		new _StatusToMsgMapEntry(-2138963962, R.string.esSoftwareKeyNotMatch),
		new _StatusToMsgMapEntry(-2138963712, R.string.esUserSignInFail),
		new _StatusToMsgMapEntry(-2138963711, R.string.esUserSignInFail),
		new _StatusToMsgMapEntry(-2138963710, R.string.esUserSignInFail),
		new _StatusToMsgMapEntry(-2138963708, R.string.esUserSignInFail),
		new _StatusToMsgMapEntry(-2138963707, R.string.esWrongUserNameOrPassword),
		new _StatusToMsgMapEntry(-2138963706, R.string.esComputerExceededMaxComputer),
		new _StatusToMsgMapEntry(-2138963705, R.string.esComputerExceededMaxConnection),
		new _StatusToMsgMapEntry(-2138963704, R.string.esComputerExceededExpireDate),
		new _StatusToMsgMapEntry(-2147024789, R.string.esUserSignInFail),
		new _StatusToMsgMapEntry(-2139029480, R.string.esSoftwareExpired),
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin);
		setTitle(String.format(getString(R.string.activity_signin), getString(R.string.app_name)));

		// Set username
		EditText txtUsername = (EditText)findViewById(R.id.txtUsername);
		String username = getIntent().getStringExtra(UsernameProperty);
		txtUsername.setText(username);

		// Set password
		EditText txtPassword = (EditText)findViewById(R.id.txtPassword);
		String password = getIntent().getStringExtra(PasswordProperty);
		txtPassword.setText(password);

		// Set domain
		EditText txtDomain = (EditText)findViewById(R.id.txtDomain);
		String domain = getIntent().getStringExtra(DomainProperty);
		txtDomain.setText(domain);

		// Set 'Remember Password'
		CheckBox cbRememberPassword = (CheckBox)findViewById(R.id.cbRememberPassword);
		// When the caller passes no flag, Remember Password starts checked.
		cbRememberPassword.setChecked(getIntent().getBooleanExtra(RememberPassword, true));

		// Focus control
		// Focus the first empty field, or the Sign In button if all fields are filled.
		if (username == null || username.length() == 0)
		{
			setFocus(txtUsername);
		}
		else if (password == null || password.length() == 0)
		{
			setFocus(txtPassword);
		}
		else if (domain == null || domain.length() == 0)
		{
			setFocus(txtDomain);
		}
		else
		{
			Button btnSignIn = (Button)findViewById(R.id.btnSignIn);
			setFocus(btnSignIn);
		}

		// Set (previous) error message
		TextView lbPreviousSignInError = (TextView)findViewById(R.id.PreviousSignInError);
		// A missing extra reads as 0, which takes the else branch and clears the label.
		int hrPreviousSignInError = getIntent().getIntExtra(PreviousSignInError, 0);
		if (hrPreviousSignInError != 0)
		{
			String str = null;
			// The table is searched in order and the first matching code wins; several codes share
			// one message, for example -2138963712 and -2138963711 both show esUserSignInFail.
			for (_StatusToMsgMapEntry mapEntry : c_SignInView_StatusToMsgMap)
			{
				if (mapEntry.m_hr == hrPreviousSignInError)
				{
					str = getString(mapEntry.m_msg);
					break;
				}
	        }
			// A code not in the table is passed as the argument of the generic format string, so
			// the user still sees the raw number.
			if (str == null)
				str = String.format(getString(R.string.esGenericSignInFailureFormat), hrPreviousSignInError);
			lbPreviousSignInError.setText(str);
		}
		else
		{
			lbPreviousSignInError.setText(" ");
		}
	}

	// Handles signin button click event
	public void OnSignInClicked(View v)
	{
		EditText txtUsername = (EditText) findViewById(R.id.txtUsername);
		// Username and domain are trimmed, so a value of only spaces counts as empty.
		String username = txtUsername.getText().toString().trim();
		EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
		// The password is not trimmed, so spaces in it are kept and a password of only spaces
		// passes the empty check.
		String password = txtPassword.getText().toString();
		EditText txtDomain = (EditText) findViewById(R.id.txtDomain);
		String domain = txtDomain.getText().toString().trim();
		CheckBox cbRememberPassword = (CheckBox) findViewById(R.id.cbRememberPassword);
		boolean fRememberPassword = cbRememberPassword.isChecked();

		// Check for empty field
		if (username.length() == 0 ||
			password.length() == 0 ||
			domain.length() == 0)
		{
			// The activity stays open and this text replaces any earlier error shown in the same
			// label.
			TextView lbPreviousSignInError = (TextView)findViewById(R.id.PreviousSignInError);
			lbPreviousSignInError.setText(getString(R.string.esRequiredFieldIsEmpty));
		}
		else
		{
			Intent result = new Intent();
			result.putExtra(UsernameProperty, username);
			result.putExtra(PasswordProperty, password);
			result.putExtra(DomainProperty, domain);
			result.putExtra(RememberPassword, fRememberPassword);
			// The result must be set before finish so that it is delivered to the calling
			// activity.
			setResult(RESULT_OK, result);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.signin_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean fReturn = true;
		switch (item.getItemId())
		{
			case R.id.menu_help:
			{
				// Help opens a page through Mainframe.LaunchBrowser and leaves this screen open.
				Mainframe.LaunchBrowser(this, "http://help.example/android/");
				break;
			}
			case R.id.menu_exit:
			{
				// Exit returns an empty Intent with RESULT_CANCELED, so the caller receives no
				// credentials.
				Intent result = new Intent();
				setResult(RESULT_CANCELED, result);
				finish();
				break;
			}
			default:
			{
				// Unhandled items go to the base class, and its return value is passed on.
				fReturn = super.onOptionsItemSelected(item);
				break;
			}
		}

		return fReturn;
	}
}
