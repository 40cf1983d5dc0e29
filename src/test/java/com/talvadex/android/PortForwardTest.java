/*
 * Tests PortForwardEdit, the form that validates one port-forward entry and returns it, and the
 * two list screens that start it for a result and keep their entries in the app's files:
 * StaticPortForward in TcpMapping.xml and DynamicPortForward in DynTcpMapping.xml. Form tests
 * build the editor straight from an intent. List tests go through edit(), which opens the editor a
 * screen asked for, fills it, clicks a button and hands the result back; they then reopen the
 * screen to see what was stored.
 */
package com.talvadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PortForwardTest
{
	private static PortForwardEdit editor(Intent intent)
	{
		return Robolectric.buildActivity(PortForwardEdit.class, intent).setup().get();
	}

	/** Types into the form's fields; null leaves a field as it is. */
	private static void fill(Activity form, String... values)
	{
		// Values go by position to description, local port, remote IP and remote port. Passing
		// fewer than four leaves the later fields untouched, and a null keeps a locked or
		// prefilled field.
		int[] ids = { R.id.txtDescription, R.id.txtLocalPort, R.id.txtRemoteIP, R.id.txtRemotePort };
		for (int i = 0; i < values.length; i++)
			if (values[i] != null)
				((EditText) form.findViewById(ids[i])).setText(values[i]);
	}

	/** Runs the editor that the screen asked for, clicks a button and hands its result back. */
	private static void edit(Activity screen, int button, String... values)
	{
		// Start.open asserts that the screen's last started activity is PortForwardEdit;
		// returnResult delivers the result, even a cancel, to the screen.
		PortForwardEdit form = Start.open(screen, PortForwardEdit.class).get();
		fill(form, values);
		form.findViewById(button).performClick();
		Start.returnResult(screen, form);
	}

	private static String row(ListActivity screen, int position)
	{
		// Builds the row's view with no view to reuse and reads its text, so the row must be a
		// TextView.
		return ((TextView) screen.getListAdapter().getView(position, null, screen.getListView())).getText().toString();
	}

	private static void click(ListActivity screen, int position)
	{
		shadowOf(screen.getListView()).performItemClick(position);
	}

	@Test
	public void goodStaticEntryReturnsItsFieldsAndPosition()
	{
		PortForwardEdit form = editor(new Intent().putExtra("RequestType", PortForwardEdit.REQUESTTYPE_EDIT_STATIC)
				.putExtra("Description", "Old").putExtra("LocalPort", 2000).putExtra("RemoteIP", "10.0.0.1")
				.putExtra("RemotePort", 22).putExtra("EntryPosition", 2));
		// The description's spaces are trimmed and both ports come back as ints, while
		// EntryPosition is returned unchanged from the request.
		fill(form, " Web ", "8080", "10.0.0.5", "80");
		form.findViewById(R.id.btnSavePF).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		Intent result = shadowOf(form).getResultIntent();
		assertEquals("Web", result.getStringExtra("Description"));
		assertEquals(8080, result.getIntExtra("LocalPort", 0));
		assertEquals("10.0.0.5", result.getStringExtra("RemoteIP"));
		assertEquals(80, result.getIntExtra("RemotePort", 0));
		assertEquals(2, result.getIntExtra("EntryPosition", -1));
		assertTrue(form.isFinishing());
	}

	@Test
	public void eachBadFieldShowsTheErrorAndReturnsNothing()
	{
		// Each case differs from a good entry in one field: an empty description, local port 1024,
		// an IP part above 255, only three IP parts, remote port 70000, and an empty remote port.
		String[][] bad = { { "", "8080", "10.0.0.5", "80" }, { "Web", "1024", "10.0.0.5", "80" },
				{ "Web", "8080", "300.1.1.1", "80" }, { "Web", "8080", "10.0.0", "80" },
				{ "Web", "8080", "10.0.0.5", "70000" }, { "Web", "8080", "10.0.0.5", "" } };
		for (String[] values : bad)
		{
			PortForwardEdit form = editor(new Intent());
			assertEquals(View.INVISIBLE, form.findViewById(R.id.lbPFInputError).getVisibility());
			fill(form, values);
			form.findViewById(R.id.btnSavePF).performClick();
			// The joined values name the failing case; the form must stay open with no result
			// intent.
			assertEquals(String.join(",", values), View.VISIBLE, form.findViewById(R.id.lbPFInputError).getVisibility());
			assertFalse(form.isFinishing());
			assertEquals(null, shadowOf(form).getResultIntent());
		}
	}

	@Test
	public void dynamicRequestLocksPort32973AndTheAddressPlaceholder()
	{
		PortForwardEdit form = editor(new Intent().putExtra("RequestType", PortForwardEdit.REQUESTTYPE_ADD_DYNAMIC));
		EditText localPort = (EditText) form.findViewById(R.id.txtLocalPort);
		EditText remoteIP = (EditText) form.findViewById(R.id.txtRemoteIP);
		// A dynamic add fixes local port 32973 and the $NRIPAddress placeholder, disables both
		// fields, and keeps the static restart warning hidden.
		assertEquals("32973", localPort.getText().toString());
		assertEquals("$NRIPAddress", remoteIP.getText().toString());
		assertFalse(localPort.isEnabled());
		assertFalse(remoteIP.isEnabled());
		assertEquals(View.INVISIBLE, form.findViewById(R.id.lbStaticPFRestartWarning).getVisibility());

		// The nulls leave the two locked fields alone; the placeholder comes back as the address,
		// and EntryPosition is -1 for a new entry, since the request carried none.
		fill(form, "Web", null, null, "8080");
		form.findViewById(R.id.btnSavePF).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals("$NRIPAddress", shadowOf(form).getResultIntent().getStringExtra("RemoteIP"));
		assertEquals(-1, shadowOf(form).getResultIntent().getIntExtra("EntryPosition", 0));
	}

	@Test
	public void deleteReturnsThePositionAndCancelReturnsNothing()
	{
		Intent intent = new Intent().putExtra("RequestType", PortForwardEdit.REQUESTTYPE_EDIT_DYNAMIC)
				.putExtra("Description", "SSH").putExtra("RemotePort", 22).putExtra("EntryPosition", 1);
		PortForwardEdit form = editor(intent);
		form.findViewById(R.id.btnDeletePF).performClick();
		// Delete returns RESULT_DELETE with the position; the same intent then builds a fresh form
		// for the cancel case.
		assertEquals(PortForwardEdit.RESULT_DELETE, shadowOf(form).getResultCode());
		assertEquals(1, shadowOf(form).getResultIntent().getIntExtra("EntryPosition", -1));
		assertTrue(form.isFinishing());

		form = editor(intent);
		form.findViewById(R.id.btnCancelPF).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
		assertEquals(null, shadowOf(form).getResultIntent());
		assertTrue(form.isFinishing());
	}

	@Test
	public void staticPortForwardAddsEditsAndDeletesInTcpMapping()
	{
		StaticPortForward screen = Robolectric.buildActivity(StaticPortForward.class).setup().get();
		// TcpMapping.xml holds no entries at the start, so the list is empty.
		assertEquals(0, screen.getListAdapter().getCount());

		shadowOf(screen).clickMenuItem(R.id.menu_addpf);
		edit(screen, R.id.btnSavePF, "Web", "8080", "10.0.0.5", "80");
		shadowOf(screen).clickMenuItem(R.id.menu_addpf);
		edit(screen, R.id.btnSavePF, "VNC", "5901", "10.0.0.6", "5900");
		click(screen, 0);
		// Clicking row 0 opens it for editing; the nulls keep the prefilled description and
		// addresses, so only the local port changes, to 8081.
		edit(screen, R.id.btnSavePF, null, "8081", null, null);

		// A new screen reads the stored file, so its rows show what was saved, in the form
		// description: localhost:local port -> address:port.
		StaticPortForward reopened = Robolectric.buildActivity(StaticPortForward.class).setup().get();
		assertEquals(2, reopened.getListAdapter().getCount());
		assertEquals("Web: localhost:8081 -> 10.0.0.5:80", row(reopened, 0));
		assertEquals("VNC: localhost:5901 -> 10.0.0.6:5900", row(reopened, 1));

		click(reopened, 0);
		edit(reopened, R.id.btnDeletePF);
		// After row 0 is deleted, the VNC entry moves up to position 0.
		reopened = Robolectric.buildActivity(StaticPortForward.class).setup().get();
		assertEquals(1, reopened.getListAdapter().getCount());
		assertEquals("VNC: localhost:5901 -> 10.0.0.6:5900", row(reopened, 0));
	}

	@Test
	public void dynamicPortForwardKeepsDefaultsAndChangesInDynTcpMapping()
	{
		DynamicPortForward screen = Robolectric.buildActivity(DynamicPortForward.class).setup().get();
		assertEquals(3, screen.getListAdapter().getCount());
		assertEquals("SSH: localhost:32973 -> $NRIPAddress:22", row(screen, 0));
		assertEquals("VNC: localhost:32973 -> $NRIPAddress:5900", row(screen, 1));
		assertEquals("RDP: localhost:32973 -> $NRIPAddress:3389", row(screen, 2));

		shadowOf(screen).clickMenuItem(R.id.menu_addpf);
		// Trace: the list starts as SSH, VNC, RDP; adding appends Web at the end; editing 0 gives
		// SSH2 on port 2222; deleting 1 removes VNC, leaving SSH2, RDP, Web.
		edit(screen, R.id.btnSavePF, "Web", null, null, "8080");
		click(screen, 0);
		edit(screen, R.id.btnSavePF, "SSH2", null, null, "2222");
		click(screen, 1);
		edit(screen, R.id.btnDeletePF);

		// GetEntries reads the stored entries with the screen as its context, without opening a
		// screen of its own.
		DynamicPortForward.Entry[] entries = DynamicPortForward.GetEntries(screen);
		assertEquals(3, entries.length);
		assertEquals("SSH2", entries[0].description);
		assertEquals(2222, entries[0].remotePort);
		assertEquals("RDP", entries[1].description);
		assertEquals("Web", entries[2].description);
		assertEquals(8080, entries[2].remotePort);
		assertEquals("Web: localhost:32973 -> $NRIPAddress:8080",
				row(Robolectric.buildActivity(DynamicPortForward.class).setup().get(), 2));
	}

	@Test
	public void badRowsInTheMappingFilesAreSkippedAndTheOthersKept() throws Exception
	{
		// Only the Web row is complete: SSH has an unparsable local port, FTP has no remote IP,
		// and the last row has no description.
		write("TcpMapping.xml", "<tm><m d='Web' lp='8080' rip='10.0.0.5' rp='80'/><m d='SSH' lp='x' rip='10.0.0.6' rp='22'/>"
				+ "<m d='FTP' lp='2121' rp='21'/><m lp='2323' rip='10.0.0.7' rp='23'/></tm>");
		StaticPortForward screen = Robolectric.buildActivity(StaticPortForward.class).setup().get();
		assertEquals(1, screen.getListAdapter().getCount());
		shadowOf(screen).clickMenuItem(R.id.menu_addpf);
		edit(screen, R.id.btnSavePF, "VNC", "5901", "10.0.0.6", "5900");
		// The new entry follows the kept row, which stays at position 0, and the skipped rows do
		// not come back.
		assertEquals(2, screen.getListAdapter().getCount());
		assertEquals("Web: localhost:8080 -> 10.0.0.5:80", row(screen, 0));

		// The same rule holds for the dynamic file: a non-numeric remote port and a missing
		// description each drop their row.
		write("DynTcpMapping.xml", "<tm><m d='Web' rp='8080'/><m d='SSH' rp='x'/><m rp='23'/></tm>");
		DynamicPortForward.Entry[] entries = DynamicPortForward.GetEntries(screen);
		assertEquals(1, entries.length);
		assertEquals("Web", entries[0].description);
	}

	private static void write(String file, String xml) throws Exception
	{
		// MODE_PRIVATE replaces any earlier content, so the screen reads exactly this XML.
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(file, Context.MODE_PRIVATE))
		{
			out.write(xml.getBytes("UTF-8"));
		}
	}
}
