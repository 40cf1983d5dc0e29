/*
 * Drives Mainframe the way a user would, through Start, which creates and binds the service for
 * the current platform level before Mainframe starts. Each test signs in on the screen Mainframe
 * opens, then checks what follows: the computer list, Config.ini, the sign-in screen reopened with
 * an error, menus, clipboard, toasts and the service's status. It covers VPN mode and, with
 * SDK_INT lowered during launch, tunnel mode. Several helpers idle the main looper first, because
 * Mainframe's follow-up work is posted and only runs then.
 */
package com.talvadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.talvadex.jni.ClientOM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/** Mainframe's jobs, as the app joins them, on the data of the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainframeTest
{
	/**
	 * Expected rows in screen order, with both categories expanded: each category name followed by
	 * its computers. An online computer shows its address in brackets; BUILD-SERVER is offline and
	 * has none.
	 */
	static final String[] LIST = { "Office", "Front desk (10.8.0.21)", "BUILD-SERVER", "Home", "MacBook (10.8.0.31)" };

	Mainframe mainframe;

	void launch()
	{
		mainframe = Start.launch().get();
	}

	/** Stands for a device before Android 4.0 while Mainframe and its service start: tunnel mode. */
	void launchInTunnelMode()
	{
		// Saved so that the finally block restores it even if launch throws. Start.launch chooses
		// ClientTunnelService for any level under 14, so 13 selects tunnel mode for this one
		// launch only.
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
		try
		{
			launch();
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	/**
	 * Runs the tasks waiting on the main looper, so posted work happens at a point the test picks.
	 */
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in on the sign-in screen that Mainframe opened; in VPN mode the user accepts the consent. */
	void signIn(String password, boolean fRemember)
	{
		// Start.open throws unless Mainframe's last started activity is the sign-in screen, so
		// each call needs a freshly opened one.
		SignInActivity screen = Start.open(mainframe, SignInActivity.class).get();
		((EditText) screen.findViewById(R.id.txtUsername)).setText("alice@example.com");
		((EditText) screen.findViewById(R.id.txtPassword)).setText(password);
		((EditText) screen.findViewById(R.id.txtDomain)).setText("example.com");
		((CheckBox) screen.findViewById(R.id.cbRememberPassword)).setChecked(fRemember);
		screen.findViewById(R.id.btnSignIn).performClick();
		// Delivers the screen's result code and intent to Mainframe, as Android would once the
		// screen finishes.
		Start.returnResult(mainframe, screen);
		// Only the VPN service needs this step: the next activity Mainframe started is answered
		// with RESULT_OK.
		if (Start.service.get() instanceof ClientVpnService)
			shadowOf(mainframe).receiveResult(shadowOf(mainframe).getNextStartedActivity(), Activity.RESULT_OK, null);
	}

	/** The rows that the computer list shows: category names and computers. */
	List<TextView> rows()
	{
		// Idled first so that list changes posted by the service are in the views before they are
		// read.
		idle();
		List<TextView> rows = new ArrayList<>();
		collect(mainframe.getExpandableListView(), rows);
		return rows;
	}

	/**
	 * Depth-first: a TextView counts as one row, a ViewGroup is searched child by child in order,
	 * and any other view adds nothing, so rows come back in screen order.
	 */
	static void collect(View view, List<TextView> rows)
	{
		if (view instanceof TextView)
			rows.add((TextView) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), rows);
	}

	static List<String> texts(List<TextView> rows)
	{
		List<String> texts = new ArrayList<>();
		for (TextView row : rows)
			texts.add(row.getText().toString());
		return texts;
	}

	TextView row(String text)
	{
		List<TextView> rows = rows();
		// Picks the first row with exactly this text; a missing text gives index -1, so get throws
		// and the calling test fails.
		return rows.get(texts(rows).indexOf(text));
	}

	static boolean bold(TextView row)
	{
		// An exact match, so a bold-italic row would not count; the tests use boldness to tell
		// online computers from offline ones.
		return row.getTypeface().getStyle() == Typeface.BOLD;
	}

	/** Long-presses a computer of the list and returns the context menu that opens. */
	AlertDialog longPress(String computer)
	{
		// The long click must be handled; the menu is taken to be the latest dialog.
		assertTrue(row(computer).performLongClick());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static List<String> items(AlertDialog menu)
	{
		List<String> items = new ArrayList<>();
		ListAdapter adapter = menu.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add(adapter.getItem(i).toString());
		return items;
	}

	static void choose(AlertDialog menu, String item)
	{
		// Clicks by the label's position, then idles so that the work the choice posts is done
		// before the caller checks it.
		shadowOf(menu).clickOnItem(items(menu).indexOf(item));
		idle();
	}

	Intent nextSignInScreen()
	{
		// Idled because the next screen may be started by posted work; getNextStartedActivity also
		// removes the intent it returns, so repeated calls see later screens.
		idle();
		return shadowOf(mainframe).getNextStartedActivity();
	}

	static String errorShown(Intent signInScreen)
	{
		// A fresh sign-in screen built from Mainframe's intent, so the text is SignInActivity's
		// own rendering of the PreviousSignInError extra.
		Activity screen = Robolectric.buildActivity(SignInActivity.class, signInScreen).setup().get();
		return ((TextView) screen.findViewById(R.id.PreviousSignInError)).getText().toString();
	}

	static ClientService.USER_STATUS status()
	{
		return ((ClientService.IClientService) Start.service.get()).getUserStatus();
	}

	Properties config() throws Exception
	{
		Properties config = new Properties();
		try (InputStream in = mainframe.openFileInput("Config.ini"))
		{
			config.load(in);
		}
		return config;
	}

	@Test
	public void signInShowsTheComputerListAndSavesTheSettings() throws Exception
	{
		launch();
		signIn("alice-pass", false);
		// Right after the sign-in result, before any idle, progress dialog 0 is up; rows() idles,
		// and afterwards the dialog is gone.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(shadowOf(mainframe).getDialogById(0));

		List<TextView> rows = rows();
		assertEquals(Arrays.asList(LIST), texts(rows));
		assertNull(shadowOf(mainframe).getDialogById(0));
		assertEquals("TalvaDex - VPN Mode - alice@example.com (example.com)", mainframe.getTitle());
		assertTrue(mainframe.getExpandableListView().isGroupExpanded(0) && mainframe.getExpandableListView().isGroupExpanded(1));
		// Row 1 is online and bold, row 2 is offline and plain; each icon follows the computer's
		// system.
		assertTrue(bold(rows.get(1)));
		assertFalse(bold(rows.get(2)));
		assertEquals(R.drawable.pcwin, shadowOf(rows.get(1).getCompoundDrawables()[0]).getCreatedFromResId());
		assertEquals(R.drawable.pclin1, shadowOf(rows.get(2).getCompoundDrawables()[0]).getCreatedFromResId());
		assertEquals(R.drawable.pcmac, shadowOf(rows.get(4).getCompoundDrawables()[0]).getCreatedFromResId());

		Properties config = config();
		assertEquals("alice@example.com", config.getProperty("Username"));
		// RememberPassword was false, so the password is stored empty while the other fields are
		// kept.
		assertEquals("", config.getProperty("Password"));
		assertEquals("example.com", config.getProperty("Domain"));
		assertEquals("false", config.getProperty("RememberPassword"));
	}

	/** Launches, with the native stand-in's data file out of reach while its engine initializes. */
	void launchWithoutEngineData(Runnable launch)
	{
		// TALVADEX_STUB_DATA must name an existing file. Both renames are asserted, and the
		// finally block puts the file back even when the launch throws, so later tests find it.
		File data = new File(System.getenv("TALVADEX_STUB_DATA"));
		File moved = new File(data.getPath() + ".moved");
		assertTrue(data.renameTo(moved));
		try
		{
			launch.run();
		}
		finally
		{
			assertTrue(moved.renameTo(data));
		}
	}

	@Test
	public void unreadableEngineDataToastsTheServiceFailureAndEachSignInShowsItsCode()
	{
		// Runs once in VPN mode and once in tunnel mode; each launch replaces mainframe and
		// Start.service.
		for (Runnable launch : new Runnable[] { this::launch, this::launchInTunnelMode })
		{
			launchWithoutEngineData(launch);
			assertEquals("TalvaDex could not start its service (error -2147024894).", ShadowToast.getTextOfLatestToast());
			// The first sign-in only leaves the user signed out. The second passes Start.open only
			// because Mainframe opened another sign-in screen, and that second attempt is the one
			// checked for the code and for no progress dialog.
			signIn("alice-pass", true);
			assertEquals(ClientService.USER_STATUS.US_NOTSIGNIN, status());
			signIn("alice-pass", true);
			assertEquals("Sign-in failed (error -2147024894).", errorShown(nextSignInScreen()));
			assertNull(shadowOf(mainframe).getDialogById(0));
		}
	}

	@Test
	public void wrongPasswordReopensSignInWithItsMessage()
	{
		launch();
		signIn("wrong", true);
		Intent screen = nextSignInScreen();
		// The code reaches the new screen as an int extra, and SignInActivity maps this one to its
		// message.
		assertEquals(-2138963707, screen.getIntExtra("PreviousSignInError", 0));
		assertEquals("Wrong username or password.", errorShown(screen));
		assertEquals(ClientService.USER_STATUS.US_NOTSIGNIN, status());
	}

	@Test
	public void vpnInterfaceTakesTheAccountsSubnet()
	{
		launch();
		signIn("alice-pass", true);
		List<String> log = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("talvadex"))
			log.add(item.msg);
		assertTrue(log.toString(), log.contains("ClientService.CreateNicDevice:LOLLIPOP:10.8.0.7,255.255.255.0,10.8.0.0,10.8.0.7/24"));
	}

	@Test
	public void longPressOnAnOnlineComputerCopiesItsAddress()
	{
		launch();
		signIn("alice-pass", true);
		AlertDialog menu = longPress("Front desk (10.8.0.21)");
		assertEquals(Arrays.asList("Copy IP address"), items(menu));
		choose(menu, "Copy IP address");
		ClipboardManager clipboard = (ClipboardManager) mainframe.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("10.8.0.21", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void wakeOnLanBringsAnOfflineComputerOnline()
	{
		launch();
		signIn("alice-pass", true);
		AlertDialog menu = longPress("BUILD-SERVER");
		// Once woken, the computer's row is renamed with its address and turns bold; row() idles
		// first so that the change has landed.
		assertEquals(Arrays.asList("Wake on LAN"), items(menu));
		choose(menu, "Wake on LAN");
		assertTrue(bold(row("BUILD-SERVER (10.8.0.22)")));
	}

	@Test
	public void menusOpenHelpAndExitStopsTheService()
	{
		launch();
		signIn("alice-pass", true);
		idle();
		shadowOf(mainframe).clickMenuItem(R.id.menu_help);
		Intent browser = shadowOf(mainframe).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Mainframe.URL_TALVADEX_HOME, browser.getDataString());

		shadowOf(mainframe).clickMenuItem(R.id.menu_exit);
		assertTrue(shadowOf(Start.service.get()).isStoppedBySelf());
		assertTrue(mainframe.isFinishing());
	}

	@Test
	public void cancellingSignInSignsOutAndTheNextSignInGoesThrough()
	{
		launch();
		signIn("alice-pass", true);
		ShadowDialog.getLatestDialog().cancel();
		assertEquals(SignInActivity.class.getName(), nextSignInScreen().getComponent().getClassName());
		assertEquals(ClientService.USER_STATUS.US_NOTSIGNIN, status());

		signIn("alice-pass", true);
		// The status is SIGNINGIN straight after the result and SIGNEDIN only after idle, because
		// the end of sign-in runs as posted work.
		assertEquals(ClientService.USER_STATUS.US_SIGNINGIN, status());
		idle();
		assertEquals(ClientService.USER_STATUS.US_SIGNEDIN, status());
	}

	@Test
	public void serviceEventsRefreshTheListOrReopenSignIn()
	{
		launch();
		signIn("alice-pass", true);
		idle();
		ExpandableListAdapter before = mainframe.getExpandableListAdapter();
		// Calls the service callback directly; Mainframe answers by installing a new adapter that
		// shows the same rows.
		ClientOM.OnComputerStatusChanged(true);
		idle();
		assertNotSame(before, mainframe.getExpandableListAdapter());
		assertEquals(Arrays.asList(LIST), texts(rows()));

		ClientOM.OnServiceStatusChanged(true, -2138963704);
		assertEquals("The account has expired.", errorShown(nextSignInScreen()));
	}

	@Test
	public void rememberedSettingsPrefillTheNextStart()
	{
		launch();
		signIn("alice-pass", true);
		idle();
		// Destroyed before relaunching, since launch overwrites Start.service; the app's saved
		// files survive, so the second launch can prefill sign-in.
		Start.service.destroy();
		launch();
		SignInActivity screen = Start.open(mainframe, SignInActivity.class).get();
		assertEquals("alice@example.com", ((TextView) screen.findViewById(R.id.txtUsername)).getText().toString());
		assertEquals("alice-pass", ((TextView) screen.findViewById(R.id.txtPassword)).getText().toString());
		assertEquals("example.com", ((TextView) screen.findViewById(R.id.txtDomain)).getText().toString());
		assertTrue(((CheckBox) screen.findViewById(R.id.cbRememberPassword)).isChecked());
	}

	@Test
	public void tunnelServiceNotifiesAndSettingsOpenThePortForwardScreens()
	{
		launchInTunnelMode();
		Notification notification = shadowOf(Start.service.get()).getLastForegroundNotification();
		assertEquals("TalvaDex is running", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// A PopupMenu serves only to supply an empty Menu for onCreateOptionsMenu to fill.
		Menu menu = new PopupMenu(mainframe, mainframe.getExpandableListView()).getMenu();
		assertTrue(mainframe.onCreateOptionsMenu(menu));
		assertEquals("Settings", menu.findItem(R.id.menu_settings).getTitle());
		assertEquals(2, menu.findItem(R.id.menu_settings).getSubMenu().size());
		assertScreenWithHelp(menu, R.id.menu_settings_static_port_forward, StaticPortForward.class,
				"http://help.example/android/portforward.html");
		assertScreenWithHelp(menu, R.id.menu_settings_dynamic_port_forward, DynamicPortForward.class,
				"http://www.vpnvendor.example/android/portforward.html");
	}

	/** The menu item opens the screen, whose own Help opens the browser on its page. */
	void assertScreenWithHelp(Menu menu, int item, Class<? extends Activity> cls, String url)
	{
		assertTrue(mainframe.onOptionsItemSelected(menu.findItem(item)));
		Activity screen = Start.open(mainframe, cls).get();
		shadowOf(screen).clickMenuItem(R.id.menu_help);
		assertEquals(url, shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void longPressInTunnelModeMapsTheChosenDynamicPortForward()
	{
		launchInTunnelMode();
		signIn("alice-pass", true);
		AlertDialog menu = longPress("Front desk (10.8.0.21)");
		assertEquals(Arrays.asList("SSH (22)", "VNC (5900)", "RDP (3389)"), items(menu));
		choose(menu, "VNC (5900)");
		// The toast names the fixed local port, the computer's name without its address, the
		// entry's description, and the target address with the chosen port.
		assertEquals("localhost:32973 forwards to Front desk VNC (10.8.0.21:5900)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressWithEveryDynamicPortForwardDeletedOffersNone() throws Exception
	{
		launchInTunnelMode();
		// Written before sign-in so that DynTcpMapping.xml holds an empty list in place of the
		// defaults.
		try (OutputStream out = mainframe.openFileOutput("DynTcpMapping.xml", Context.MODE_PRIVATE))
		{
			out.write("<?xml version='1.0' encoding='UTF-8' ?><tm></tm>".getBytes("UTF-8"));
		}
		signIn("alice-pass", true);
		Dialog before = ShadowDialog.getLatestDialog();
		// With nothing to offer, the long press opens no dialog, so the latest dialog is still the
		// earlier one.
		row("Front desk (10.8.0.21)").performLongClick();
		assertEquals(before, ShadowDialog.getLatestDialog());
	}
}
