/*
 * Shows a list of static TCP port-forward rules kept as XML in the app's private file
 * TcpMapping.xml. The inner DataAdapter holds the rows in memory; it reads the file when
 * constructed and writes every row back in save(). Choosing add from the menu or tapping a row
 * starts PortForwardEdit for a result. onActivityResult then replaces, appends or removes a row,
 * saves the file and builds a fresh adapter from it, so the list shows what load accepts from the
 * stored file.
 */
package com.talvadex.android;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

public class StaticPortForward
		extends ListActivity
{
	/**
	 * This name resolves in the app's private files directory; load and save both use it.
	 */
	private static final String SPF_CONFIG_FILE = "TcpMapping.xml";
	/**
	 * The single request code, matched again in onActivityResult.
	 */
	private static final int ACTIVITY_ID_EDIT = 0;

	/**
	 * After each save this field is replaced by a new adapter that rereads the file.
	 */
	private DataAdapter m_dataAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(String.format(getString(R.string.activity_staticpf), getString(R.string.app_name)));
		// Constructing the adapter reads the configuration file before the list is first shown.
		m_dataAdapter = new DataAdapter(this);
		setListAdapter(m_dataAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.portforward_menu, menu);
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
				Mainframe.LaunchBrowser(this, "http://help.example/android/portforward.html");
				break;
			}
			case R.id.menu_addpf:
			{
				Intent intent = new Intent(this, PortForwardEdit.class);
				// An add passes no position; an edit of an existing row carries EntryPosition.
				intent.putExtra(PortForwardEdit.RequestTypeProperty, PortForwardEdit.REQUESTTYPE_ADD_STATIC);
				// With no EntryPosition extra, the result later reads the position as -1, which
				// takes the append branch.
				startActivityForResult(intent, ACTIVITY_ID_EDIT);
				break;
			}
			default:
			{
				fReturn = super.onOptionsItemSelected(item);
				break;
			}
		}

		return fReturn;
	}

	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id)
	{
		// The row's fields prefill the editor, and its position travels with the request so that
		// the result replaces this same row.
		Entry entry = (Entry)m_dataAdapter.getItem(position);
		Intent intent = new Intent(this, PortForwardEdit.class);
		intent.putExtra(PortForwardEdit.RequestTypeProperty, PortForwardEdit.REQUESTTYPE_EDIT_STATIC);
		intent.putExtra(PortForwardEdit.DescriptionProperty, entry.description);
		intent.putExtra(PortForwardEdit.LocalPortProperty, entry.localPort);
		intent.putExtra(PortForwardEdit.RemoteIPProperty, entry.remoteIP);
		intent.putExtra(PortForwardEdit.RemotePortProperty, entry.remotePort);
		intent.putExtra(PortForwardEdit.EntryPositionProperty, position);
		startActivityForResult(intent, ACTIVITY_ID_EDIT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case ACTIVITY_ID_EDIT:
			{
				boolean fSave = false;
				if (resultCode == Activity.RESULT_OK)
				{
					// A position that is absent (-1) or out of range, for example 5 when the list
					// has 3 rows, appends the entry instead of replacing one.
					int nEntryPosition = data.getIntExtra(PortForwardEdit.EntryPositionProperty, -1);
					// Ports missing from the result become 0; such an entry is still written by
					// save, but the reload below drops it.
					Entry entry = new Entry(
							data.getStringExtra(PortForwardEdit.DescriptionProperty),
							data.getIntExtra(PortForwardEdit.LocalPortProperty, 0),
							data.getStringExtra(PortForwardEdit.RemoteIPProperty),
							data.getIntExtra(PortForwardEdit.RemotePortProperty, 0));
					if (nEntryPosition >= 0 && nEntryPosition < m_dataAdapter.getCount())
					{
						m_dataAdapter.setItem(nEntryPosition, entry);
					}
					else
					{
						m_dataAdapter.addItem(entry);
					}
					fSave = true;
				}
				else if (resultCode == PortForwardEdit.RESULT_DELETE)
				{
					// Entry deleted
					int nEntryPosition = data.getIntExtra(PortForwardEdit.EntryPositionProperty, -1);
					// When the position is absent, nothing is removed, yet the list is still saved
					// and reloaded.
					if (nEntryPosition >= 0)
					{
						m_dataAdapter.deleteItem(nEntryPosition);
					}
					fSave = true;
				}

				// Any other result code, such as a cancel, leaves both the list and the file
				// untouched.
				if (fSave)
				{
					m_dataAdapter.save();
					// The rebuilt adapter rereads the file; if the file cannot be read or parsed,
					// the new list is empty.
					m_dataAdapter = new DataAdapter(this);
					setListAdapter(m_dataAdapter);
				}
				break;
			}
		}
	}

	/**
	 * One rule, shown as description: localhost:localPort -> remoteIP:remotePort.
	 */
	private class Entry
	{
		public String description;
		public int localPort;
		public String remoteIP;
		public int remotePort;

		public Entry(String d, int lp, String ra, int rp)
		{
			description = d;
			localPort = lp;
			remoteIP = ra;
			remotePort = rp;
		}
	}

	private class DataAdapter
			extends BaseAdapter
	{
		private Activity m_activity = null;
		private DisplayMetrics m_display = null;

		/**
		 * Index order here is the display order, the position used by edits and deletes, and the
		 * order in which save writes rows.
		 */
		private ArrayList<Entry> m_entries = null;

		public DataAdapter(Activity activity)
		{
			m_activity = activity;
			m_display = m_activity.getResources().getDisplayMetrics();
			m_entries = new ArrayList<>();
			load();
		}

		public int getCount()
		{
			return m_entries.size();
		}

		public Object getItem(int position)
		{
			return m_entries.get(position);
		}

		public long getItemId(int position)
		{
			// The id is the position, so ids of later rows shift after a delete.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Each call builds a new TextView; convertView is not reused.
			TextView textView = new TextView(m_activity);
			// The row height is 40 dp scaled by screen density, for example 40 × 2.0 = 80 px; the
			// left padding of 5 is in raw pixels.
			textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)(40 * m_display.density)));
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
			textView.setPadding(5, 0, 0, 0);
			Entry entry = m_entries.get(position);
			String strEntry = String.format("%s: localhost:%d -> %s:%d",
					entry.description, entry.localPort, entry.remoteIP, entry.remotePort);
			textView.setText(strEntry);
			return textView;
		}

		public void setItem(int position, Entry entry)
		{
			m_entries.set(position, entry);
		}

		public void addItem(Entry entry)
		{
			m_entries.add(entry);
		}

		public void deleteItem(int position)
		{
			// Removal is by index, so every later row moves up one position.
			m_entries.remove(position);
		}

		// Returns the next sibling, or null if the lookup throws IndexOutOfBoundsException.
		private Node getNextSiblingNoException(Node n)
		{
			Node nextSibling = null;

			try
			{
				nextSibling = n.getNextSibling();
			}
			catch (IndexOutOfBoundsException ioobe)
			{
			}

			return nextSibling;
		}

		// Returns the number that s holds, or 0 if it holds none.
		private int parseIntNoException(String s)
		{
			int n = 0;

			try
			{
				// For example, "9999" gives 9999, while "abc" or a null string makes parseInt
				// throw and leaves 0.
				n = Integer.parseInt(s);
			}
			catch (NumberFormatException nfe)
			{
			}

			return n;
		}

		/**
		 * Returns true after a full parse; if the file is missing or any error occurs, m_entries
		 * keeps its previous contents.
		 */
		private boolean load()
		{
			// getFileStreamPath points into the same private directory that openFileOutput writes
			// to in save.
			File configFile = m_activity.getApplication().getFileStreamPath(SPF_CONFIG_FILE);
			if (configFile.exists())
			{
				try
				{
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = dbf.newDocumentBuilder();
					Document doc = builder.parse(configFile);

					// Fill list in a temporary container before replacing the entries.
					ArrayList<Entry> alEntries = new ArrayList<>();

					// Obtain root node (should be <tm>)
					Node nodeRoot = doc.getFirstChild();

					// Only the root's direct children are visited. Text and comment nodes have no
					// attribute map and are skipped by the null check, while any element with
					// attributes is read whatever its tag name.
					for (Node n = nodeRoot.getFirstChild(); n != null; n = getNextSiblingNoException(n))
					{
						NamedNodeMap attribs = n.getAttributes();

						// Handle 'm' per-line configuration
						// Format
						// <m d="<service description>" lp="<local port>" rip="<remote ip>" rp="<remote port>"/>
						// Example
						// <m d="PC-DeskAbc" lp="9999" rip="10.0.1.2" rp="5900"/>
						if (attribs != null)
						{
							// Get config keys...
							String strDescription = null;
							Node nodeDescription = attribs.getNamedItem("d");
							if (nodeDescription != null)
								strDescription = nodeDescription.getNodeValue();

							// A missing or non-numeric lp or rp counts as 0, which makes the row get
							// dropped below.
							int nLocalPort = 0;
							Node nodeLocalPort = attribs.getNamedItem("lp");
							if (nodeLocalPort != null)
								nLocalPort = parseIntNoException(nodeLocalPort.getNodeValue());

							String strRemoteIP = null;
							Node nodeRemoteIP = attribs.getNamedItem("rip");
							if (nodeRemoteIP != null)
								strRemoteIP = nodeRemoteIP.getNodeValue();

							int nRemotePort = 0;
							Node nodeRemotePort = attribs.getNamedItem("rp");
							if (nodeRemotePort != null)
								nRemotePort = parseIntNoException(nodeRemotePort.getNodeValue());

							// Rows with no description, zero ports or no remote IP are skipped.
							if (strDescription != null && nLocalPort != 0 && strRemoteIP != null && strRemoteIP.length() != 0 && nRemotePort != 0)
								alEntries.add(new Entry(strDescription, nLocalPort, strRemoteIP, nRemotePort));
						}
					}

					// The entries are swapped in only after the whole file has been read, so an
					// error partway through leaves the previous list in place.
					m_entries = alEntries;

					return true;
				}
				catch (Exception ex)
				{
					// Errors are only printed; the caller sees the false return below.
					ex.printStackTrace();
				}
			}
			return false;
		}

		public boolean save()
		{
			// MODE_PRIVATE replaces the whole file on each save, and try-with-resources closes the
			// stream even when serialization throws.
			try (FileOutputStream configFile = m_activity.getApplication().openFileOutput(SPF_CONFIG_FILE, Context.MODE_PRIVATE))
			{
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(configFile, "UTF-8");
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "tm");

				// Every in-memory entry is written, including ones that load would skip on the
				// next read.
				for (Entry entry : m_entries)
				{
					serializer.startTag("", "m");
					serializer.attribute("", "d", entry.description);
					serializer.attribute("", "lp", Integer.toString(entry.localPort));
					serializer.attribute("", "rip", entry.remoteIP);
					serializer.attribute("", "rp", Integer.toString(entry.remotePort));
					serializer.endTag("", "m");
				}

				serializer.endTag("", "tm");
				serializer.endDocument();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			return false;
		}
	}
}
