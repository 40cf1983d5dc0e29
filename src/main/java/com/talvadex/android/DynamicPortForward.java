/*
 * Keeps a list of dynamic port-forward entries, each a description and a remote port, in an XML
 * file in the app's private storage. DataAdapter reads the file when it is built, falling back to
 * three default entries, and save writes the list back. The activity starts PortForwardEdit for
 * adds and edits. It applies the result in onActivityResult, then saves and builds a new adapter
 * so the list is reread from disk. GetEntries builds a short-lived adapter to give callers the
 * same entries the list would show.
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

import com.talvadex.jni.ClientOM;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

public class DynamicPortForward extends ListActivity
{
	/**
	 * One request code serves both the add and edit launches, so onActivityResult handles them in
	 * a single case.
	 */
	private static final int ACTIVITY_ID_EDIT = 0;
	private DataAdapter m_dataAdapter = null;
	/**
	 * File name under the application's files directory; load reads it and save overwrites it.
	 */
	private static final String DPF_CONFIG_FILE = "DynTcpMapping.xml";

	/**
	 * One mapping. Its fields are public and mutable, and the adapter stores these objects as
	 * given.
	 */
	public static class Entry
	{
		public String description;
		public int remotePort;

		public Entry(String d, int rp)
		{
			description = d;
			remotePort = rp;
		}
	}

	private static class DataAdapter extends BaseAdapter
	{
		/**
		 * These shared instances are appended to m_entries when the file is missing or fails to
		 * parse.
		 */
		private static final Entry[] m_defaultEntries = { new Entry("SSH", 22),
				new Entry("VNC", 5900), new Entry("RDP", 3389) };
		private Activity m_activity = null;
		private DisplayMetrics m_display = null;
		private ArrayList<Entry> m_entries = null;

		public DataAdapter(Activity activity)
		{
			m_activity = activity;
			m_display = m_activity.getResources().getDisplayMetrics();
			m_entries = new ArrayList<Entry>(5);
			// On success load replaces m_entries with a new list; otherwise it appends the
			// defaults to this empty one.
			load();
		}

		public int getCount()
		{
			return m_entries != null ? m_entries.size() : 0;
		}

		public Object getItem(int position)
		{
			return m_entries.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A fresh TextView is built for every row and convertView is not reused. The height is
			// 40 density-independent pixels, e.g. 60 px at density 1.5.
			TextView txtView = new TextView(m_activity);
			txtView.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					(int) (40 * m_display.density)));
			txtView.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
			txtView.setPadding(5, 0, 0, 0);

			Entry entry = m_entries.get(position);						
			// The local port and the "$NRIPAddress" text are the same for every entry; only the
			// description and remote port differ.
			String strEntry = String.format("%s: localhost:%d -> %s:%d",
					entry.description, ClientOM.DYNAMICTCPMAPPING_SERVER_PORT, ClientOM.DYNAMICTCPMAPPING_REMOTE_ADDRESS,
					entry.remotePort);
			txtView.setText(strEntry);

			return txtView;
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
			m_entries.remove(position);
		}

		public Entry[] toArray()
		{
			return m_entries.toArray(new Entry[0]);
		}

		/**
		 * Returns null past the last sibling, which is what ends the loop in load.
		 */
		private Node getNextSiblingNoException(Node n)
		{
			Node node = null;
			try
			{
				// getNextSibling() may throw on the last sibling;
				// treat that as the end of the list.
				node = n.getNextSibling();
			} catch (IndexOutOfBoundsException e)
			{
			}

			return node;
		}

		// Returns the number that s holds, or 0 if it holds none.
		private int parseIntNoException(String s)
		{
			int n = 0;
			try
			{
				n = Integer.parseInt(s);
			} catch (NumberFormatException e)
			{
			}

			return n;
		}

		/**
		 * Each child of the root that has a "d" attribute and a nonzero "rp" becomes an entry;
		 * other children are skipped. Returns true only when the file exists and parses without
		 * throwing.
		 */
		private boolean load()
		{
			File configFile = m_activity.getApplication().getFileStreamPath(
					DPF_CONFIG_FILE);
			if (configFile.exists())
			{
				try
				{
					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					// Entity references are left unexpanded while parsing.
					dbf.setExpandEntityReferences(false);
					DocumentBuilder builder = dbf.newDocumentBuilder();
					Document doc = builder.parse(configFile);
					ArrayList<Entry> alEntries = new ArrayList<Entry>();

					// The document's first child is taken as the root, matching the single "tm"
					// element save writes.
					Node nodeRoot = doc.getFirstChild();
					for (Node n = nodeRoot.getFirstChild(); n != null; n = getNextSiblingNoException(n))
					{
						NamedNodeMap attribs = n.getAttributes();
						// Text and other non-element children have no attributes, so they are
						// skipped.
						if (attribs == null)
							continue;

						Node nodeDescription = attribs.getNamedItem("d");
						String strDescription = nodeDescription != null ? nodeDescription
								.getNodeValue()
								: null;

						Node nodeRemotePort = attribs.getNamedItem("rp");
						// A missing "rp", or one that is not a number, counts as 0 and such nodes
						// are dropped.
						int nRemotePort = nodeRemotePort != null ? parseIntNoException(
								nodeRemotePort.getNodeValue()) : 0;

						if (strDescription != null && nRemotePort != 0)
							alEntries.add(new Entry(strDescription,
									nRemotePort));
					}

					// The list is swapped in only after the whole file is read. A parse failure
					// therefore leaves the initial empty list for the defaults to fill.
					m_entries = alEntries;

					return true;
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			// Use the built-in default entries if the config file is missing or unreadable.
			for (Entry de : m_defaultEntries)
				m_entries.add(de);

			return false;
		}

		public boolean save()
		{
			// MODE_PRIVATE replaces any earlier contents. try-with-resources closes the stream
			// even when writing throws.
			try (FileOutputStream configFile = m_activity.getApplication().openFileOutput(
					DPF_CONFIG_FILE, Context.MODE_PRIVATE))
			{
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(configFile, "UTF-8");
				// Writes a standalone UTF-8 document: a "tm" element holding one "m" element per
				// entry, with attributes "d" and "rp". load reads back this same layout.
				serializer.startDocument("UTF-8", true);

				// Create the root tag.
				serializer.startTag("", "tm");
				for (Entry entry : m_entries)
				{
					// Create the entry tag.
					serializer.startTag("", "m");
					serializer.attribute("", "d", entry.description);
					serializer.attribute("", "rp", Integer
							.toString(entry.remotePort));
					serializer.endTag("", "m");
				}
				serializer.endTag("", "tm");
				serializer.endDocument();
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Initialize title.
		setTitle(String.format(getString(R.string.activity_dynamicpf), getString(R.string.app_name)));
		
		// The adapter reads the config file synchronously while the activity is created.
		m_dataAdapter = new DataAdapter(this);
		this.setListAdapter(m_dataAdapter);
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
		boolean fHandled = true;
		switch (item.getItemId())
		{
			case R.id.menu_addpf:
			{
				Intent intent = new Intent(this, PortForwardEdit.class);
				// The editor opens to add an entry here and to edit one in onListItemClick; both
				// come back through onActivityResult.
				intent.putExtra(PortForwardEdit.RequestTypeProperty, PortForwardEdit.REQUESTTYPE_ADD_DYNAMIC);
				startActivityForResult(intent, ACTIVITY_ID_EDIT);
				break;
			}
			case R.id.menu_help:
			{
				Mainframe.LaunchBrowser(this, "http://www.vpnvendor.example/android/portforward.html");
				break;
			}
			default:
			{
				fHandled = super.onOptionsItemSelected(item);
				break;
			}
		}

		return fHandled;
	}

	/**
	 * The entry's fields and its position go to the editor, so its result can replace that same
	 * row.
	 */
	protected void onListItemClick(ListView lv, View v, int position, long id)
	{
		Entry entry = (Entry) m_dataAdapter.getItem(position);

		Intent intent = new Intent(this, PortForwardEdit.class);
		intent.putExtra(PortForwardEdit.RequestTypeProperty, PortForwardEdit.REQUESTTYPE_EDIT_DYNAMIC);
		intent.putExtra(PortForwardEdit.DescriptionProperty, entry.description);
		intent.putExtra(PortForwardEdit.RemotePortProperty, entry.remotePort);
		intent.putExtra(PortForwardEdit.EntryPositionProperty, position);
		startActivityForResult(intent, ACTIVITY_ID_EDIT);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case ACTIVITY_ID_EDIT:
			{
				// Edit or delete TCP mapping entry.
				boolean fSave = false;

				if (resultCode == RESULT_OK)
				{
					// Add or edit an entry.
					// Save the modifications to file.
					int nEntryPosition = data.getIntExtra(PortForwardEdit.EntryPositionProperty, -1);
					Entry entry = new Entry(data.getStringExtra(PortForwardEdit.DescriptionProperty),
							data.getIntExtra(PortForwardEdit.RemotePortProperty, 0));

					if (nEntryPosition >= 0
							&& nEntryPosition < m_dataAdapter.getCount())
						m_dataAdapter.setItem(nEntryPosition, entry);
					else
						m_dataAdapter.addItem(entry);

					fSave = true;
				} else if (resultCode == PortForwardEdit.RESULT_DELETE)
				{
					// Delete an entry.
					int nEntryPosition = data.getIntExtra(PortForwardEdit.EntryPositionProperty, -1);
					// An out-of-range position deletes nothing, but the file is still rewritten.
					if (nEntryPosition >= 0
							&& nEntryPosition < m_dataAdapter.getCount())
					{
						m_dataAdapter.deleteItem(nEntryPosition);
					}
					fSave = true;
				}

				if (fSave)
				{
					m_dataAdapter.save();
					
					// A new adapter rereads the file just written, so the list shows what is on
					// disk.
					m_dataAdapter = new DataAdapter(this);
					this.setListAdapter(m_dataAdapter);
				}

				break;
			}
		}

	}

	/**
	 * Returns the saved entries, or the defaults when the file is missing or unreadable. The
	 * activity is only used for file access and display metrics.
	 */
	public static Entry[] GetEntries(Activity activity)
	{
		DataAdapter dataAdapter = new DataAdapter(activity);
		return dataAdapter.toArray();
	}
}
