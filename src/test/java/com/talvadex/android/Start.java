package com.talvadex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: does the Android system's part in Robolectric and no more. It creates the client
 * service as Android would, hands that service's own binder to Mainframe's bindService, launches
 * Mainframe, and opens the screen that Mainframe asks for. Run it with
 * `mvn -B test -Dtest=Start` (surefire's default includes skip it); the tests launch through it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	/**
	 * The service of the latest launch. The tests read its status and its stop and notification
	 * state from here.
	 */
	static ServiceController<? extends Service> service;

	/** Creates and binds the service that Mainframe uses on this platform, then launches Mainframe. */
	static ActivityController<Mainframe> launch()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Level 14 and up gets the VPN service; launchInTunnelMode sets 13 to get the tunnel
		// service.
		Class<? extends Service> cls = Build.VERSION.SDK_INT >= 14 ? ClientVpnService.class : ClientTunnelService.class;
		Intent intent = new Intent(app, cls);
		// Only created, not started: onCreate runs once here.
		service = Robolectric.buildService(cls, intent).create();
		// bindService for this component receives this very binder, so Mainframe talks to the
		// instance that the tests inspect.
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
		return Robolectric.buildActivity(Mainframe.class).setup();
	}

	/** Starts the activity that the given one last asked for, with its intent. */
	static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails the test if another activity was started. Nothing started gives a null intent and
		// throws.
		if (!cls.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("started " + intent.getComponent());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Hands the result of a finished activity back to the one that started it for a result. */
	static void returnResult(Activity from, Activity finished)
	{
		// The finished screen's intent stands for the request Robolectric matches to the caller's
		// startActivityForResult.
		shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	@Test
	public void run()
	{
		// Prints the sign-in form as Mainframe first opens it.
		SignInActivity signIn = open(launch().get(), SignInActivity.class).get();
		System.out.println("Screen: " + signIn.getTitle());
		for (int id : new int[] { R.id.txtUsername, R.id.txtPassword, R.id.txtDomain, R.id.PreviousSignInError })
			System.out.println("  " + signIn.getResources().getResourceEntryName(id) + ": [" + ((TextView) signIn.findViewById(id)).getText() + "]");
		System.out.println("  cbRememberPassword: " + ((CheckBox) signIn.findViewById(R.id.cbRememberPassword)).isChecked());
	}
}
