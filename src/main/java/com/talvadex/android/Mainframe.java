/*
 * Main screen that starts and binds a client service, picks VPN or tunnel mode from the platform
 * version, runs the sign-in flow, and then shows an expandable list of computers. When binding
 * completes, onServiceConnected stores the service and registers this activity as its callback. It
 * then either resumes a sign-in that was waiting for the binding, or opens the sign-in or
 * computer-list view based on the service's user status. Credentials return from SignInActivity
 * through onActivityResult, and VPN mode asks for system VPN consent before signInActual hands
 * them to the service. Context menus on the computer list offer Wake on LAN, copying an IP
 * address, or the cached dynamic port-forward entries.
 */
package com.talvadex.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.talvadex.jni.ClientOM;
import com.talvadex.jni.ClientOMException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Handed to the service with setCallback once bound and detached again in onDestroy, so the
 * service can reach the public view methods below.
 */
public class Mainframe extends ExpandableListActivity implements ClientService.IClientServiceCallback
{
	public final static String LOG_TAG = "talvadex";
	public final static String URL_TALVADEX_HOME = "http://www.vpn-client.example/android/";
	public final static String URL_TALVADEX_PORT_FORWARD = "http://www.vpn-client.example/android/portforward.html";
	
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; onActivityResult
	 * checks it to choose between signing in now and deferring.
	 */
	private ClientService.IClientService m_service;
	private ServiceConnection m_connection; 
	/**
	 * True only while the sign-in progress dialog is up, so ShowComputerListView and the sign-in
	 * failure path remove it at most once.
	 */
	private boolean m_fShownSignInProgressDialog;
	/**
	 * Set when credentials arrive before the service is bound; onServiceConnected clears it and
	 * then runs the deferred sign-in.
	 */
	private boolean m_fSignInOnServiceConnected;
	/**
	 * Credentials returned by SignInActivity, held until signInActual passes them to the service.
	 */
	private String m_username;
	private String m_password; 
	private String m_domain; 
	private boolean m_fRememberPassword;
	/**
	 * Fixed for the life of the activity; it selects the service class, the options menu and the
	 * context menu items.
	 */
	private boolean m_fVpnMode;
	/**
	 * Null means stale: the next context menu re-reads the entries, and the dynamic port forward
	 * menu item resets it so edits made there are picked up. Context menu item ids are indexes
	 * into this array.
	 */
	private DynamicPortForward.Entry m_dynPortForward[];
	
	private static final int ACTIVITY_ID_SIGNIN = 0;
	/**
	 * Request code for the system VPN consent screen; a RESULT_OK for it continues to
	 * signInActual.
	 */
	private static final int ACTIVITY_ID_PREPARE_VPNSERVICE = 1; //VPN Service specific
	
	private static final int DIALOG_ID_SIGNIN_PROGRESS = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        Log.v(LOG_TAG, "MainFrame.onCreate");            	
        
        // State is reset before super.onCreate so every path below starts from no service and no
        // pending sign-in.
        m_service = null;
        m_connection = null;
        m_fShownSignInProgressDialog = false;
        m_fSignInOnServiceConnected = false;
        m_username = null;
        m_password = null;
        m_domain = null;
        m_fRememberPassword = false;
        m_fVpnMode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH); //VPN Mode on Android >= 4.0
        m_dynPortForward = null;
        
    	super.onCreate(savedInstanceState);		
    	setContentView(R.layout.main);
    	// A started service keeps running after this activity unbinds; ExitProcess is the path
    	// that asks it to stop.
    	try
    	{
    		//Start Client Service
    		startService(new Intent(this, m_fVpnMode ?
    			Class.forName("com.talvadex.android.ClientVpnService") :
    			ClientTunnelService.class));
    	}
    	catch (ClassNotFoundException e)
    	{
    		//VPN Service is only available on Android 4.0 and above. If VPN Mode is not selected then ignore this. 
    		Log.v(LOG_TAG, e.toString());
    	}
    			
        m_connection = new ServiceConnection() 
        {
    		
    		@Override
    		public void onServiceConnected(ComponentName className, IBinder service) 
    		{    			
    			Method fnGetService = null;
    			try 
    			{
    				// The binder is asked by reflection for a public no-argument getService
    				// method, and its result is cast to the service interface.
    				fnGetService = service.getClass().getMethod("getService", (Class<?>[]) null);
    			} 
    			catch (NoSuchMethodException e1) 
    			{
    				Log.v(LOG_TAG, e1.toString());
    			}
    			
    			if (fnGetService != null)
    			{
    				try 
    				{
    					m_service = (ClientService.IClientService) fnGetService.invoke(service);
    				} 
    				catch (InvocationTargetException e) 
    				{
    					Log.v(LOG_TAG, e.toString());
    				} 
    				catch (IllegalAccessException e) 
    				{
    					Log.v(LOG_TAG, e.toString());
    				}
    			}	    			        	        			
    			
    			// The callback is registered before any sign-in or status check so service events
    			// that follow reach this activity.
    			m_service.setCallback(Mainframe.this);    			
    			
    			// A deferred sign-in takes precedence; otherwise US_NOTSIGNIN opens the sign-in
    			// view with no previous error, US_SIGNEDIN opens the computer list, and any other
    			// status opens neither.
    			if (m_fSignInOnServiceConnected)
    			{
    				m_fSignInOnServiceConnected = false;
    				
    				if (m_fVpnMode){
    					prepareVpnService();
    				}
    				else
    				{
    					signInActual();
    				}
    			}
    			
    			else if (ClientService.USER_STATUS.US_NOTSIGNIN == m_service.getUserStatus())
    	        {
    	        	ShowSignInView(0);
    	        }
    			else if (ClientService.USER_STATUS.US_SIGNEDIN == m_service.getUserStatus())
    	        {
    	        	ShowComputerListView();
    	        }
    		}
    
    		@Override
    		public void onServiceDisconnected(ComponentName className) 
    		{
    			m_service = null;
    		}    	
    	};
    	
    	//Connect to Client Service
    	try
    	{
    		bindService(new Intent(this, m_fVpnMode ? 
    			Class.forName("com.talvadex.android.ClientVpnService") :
    			ClientTunnelService.class),
    			m_connection, Context.BIND_AUTO_CREATE);
    	}
    	catch (ClassNotFoundException e)
    	{
    		Log.v(LOG_TAG, e.toString());
    	}
    }
    
    /**
     * The callback is removed before unbinding so the service stops calling into this activity
     * once it is destroyed.
     */
    public void onDestroy()
    {
    	Log.v(LOG_TAG, "MainFrame.onDestroy");
    	
    	if (m_service != null)
    	{	
    		//Unregister callback handler
    		m_service.setCallback(null);
    	}
    	
    	//Disconnect from Client Service
    	unbindService(m_connection);
    	
		super.onDestroy();
    }
       
    /**
     * Prefills the sign-in screen from the credentials the service holds and passes the previous
     * error code, 0 from both the status path and the cancel handler. Needs a bound service, and
     * its result comes back to onActivityResult as ACTIVITY_ID_SIGNIN.
     */
    public void ShowSignInView(int hrPreviousSignInError)
    {
    	//Show SignInView if Sign In was not successful
		Intent intent = new Intent(this, SignInActivity.class);
		intent.putExtra(SignInActivity.RememberPassword, m_service.getRememberPassword());
		intent.putExtra(SignInActivity.UsernameProperty, m_service.getUsername());
		intent.putExtra(SignInActivity.PasswordProperty, m_service.getPassword());
		intent.putExtra(SignInActivity.DomainProperty, m_service.getDomain());	
		intent.putExtra(SignInActivity.PreviousSignInError, hrPreviousSignInError);
		
		startActivityForResult(intent, ACTIVITY_ID_SIGNIN);
    }
    
    public void ShowComputerListView()
    {
    	if (m_fShownSignInProgressDialog)
		{
			removeDialog(DIALOG_ID_SIGNIN_PROGRESS);
			m_fShownSignInProgressDialog = false;
		}
    	
    	// The title format takes four values: app name, mode label, user name and domain from the
    	// service.
    	setTitle(String.format(getString(R.string.activity_mainframe), 
    			getString(R.string.app_name), (m_fVpnMode ? "VPN Mode" : "Tunnel Mode"),
    			m_service.getUsername(), m_service.getDomain()));
    	
    	CategoryList cl = new CategoryList(this);
	    setListAdapter(cl);
	    
	    //Expand All Category Items
	    ExpandableListView v = getExpandableListView();
	    // Every group is expanded so all computers are visible without tapping each category.
	    for (int groupPos=0; groupPos<cl.getGroupCount(); groupPos++) 
	    {
	    	v.expandGroup(groupPos);
	    }
	    
	    //Register the context menu
	    registerForContextMenu(getExpandableListView());
    }
    
    /**
     * A VPN disconnect takes the same route as the Exit menu item: stop the service and finish.
     */
    public void OnVpnDisconnect()
    {
    	ExitProcess();
    }
    
    /**
     * Looks up VpnService.prepare by reflection and calls it statically with this activity; a
     * returned intent is the consent screen. If the class, the method or the call fails, no
     * sign-in is started.
     */
    private void prepareVpnService()
    {
    	Method fnVpnServicePrepare = null;
    	try 
    	{
    		fnVpnServicePrepare = Class.forName("android.net.VpnService").getMethod("prepare", Context.class);
    	} 
    	catch (ClassNotFoundException e) 
    	{
    		Log.v(LOG_TAG, e.toString());
    	} 
    	catch (NoSuchMethodException e1) 
    	{
    		Log.v(LOG_TAG, e1.toString());
    	}
    	
    	if (fnVpnServicePrepare != null)
    	{
    		Intent intent = null;
    		try 
    		{
    			intent = (Intent) fnVpnServicePrepare.invoke(null, this);
    		} 
    		catch (InvocationTargetException e) 
    		{
    			Log.v(LOG_TAG, e.toString());
    		} 
    		catch (IllegalAccessException e) 
    		{
    			Log.v(LOG_TAG, e.toString());
    		}

			if (intent != null)
			{
				startActivityForResult(intent, ACTIVITY_ID_PREPARE_VPNSERVICE);
			}
			else
			{
				//If intent is null, the permission is already granted. Go to SignInActual.
				this.onActivityResult(ACTIVITY_ID_PREPARE_VPNSERVICE, Activity.RESULT_OK, null);
			}
    	}
    }
    
    /**
     * Sends the credentials to the service, shows the progress dialog, then calls SignIn. On
     * ClientOMException the message is parsed as an integer error code, so a message of "5"
     * reopens the sign-in view with hrPreviousSignInError 5.
     */
    private void signInActual()
    {
    	//Sign In   	
    	m_service.setSignInInfo(m_username, m_password, m_domain, m_fRememberPassword);
		showDialog(DIALOG_ID_SIGNIN_PROGRESS);
		// The flag is set before SignIn so either ShowComputerListView or the catch block below
		// finds the dialog flagged and removes it.
		m_fShownSignInProgressDialog = true;
		try 
		{
			m_service.SignIn();	
		} 
		catch (ClientOMException e)
		{
			if (m_fShownSignInProgressDialog)
			{
				removeDialog(DIALOG_ID_SIGNIN_PROGRESS);
				m_fShownSignInProgressDialog = false;
			}
			
			int hrError = Integer.parseInt(e.getMessage());
			ShowSignInView(hrError);
		}
    	
    }
    
    @Override
	public void onActivityResult (int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		
		switch (requestCode)
		{
		case ACTIVITY_ID_SIGNIN:
			switch(resultCode)
			{
			case Activity.RESULT_OK:
				// RememberPassword defaults to true when the extra is missing.
				m_username = intent.getStringExtra(SignInActivity.UsernameProperty);
				m_password = intent.getStringExtra(SignInActivity.PasswordProperty);
				m_domain = intent.getStringExtra(SignInActivity.DomainProperty);
				m_fRememberPassword = intent.getBooleanExtra(SignInActivity.RememberPassword, true);
				
				// With no bound service yet, the sign-in waits for onServiceConnected, which also
				// asks for VPN consent first in VPN mode.
				if (m_service != null)
				{
					if (m_fVpnMode)
					{
						prepareVpnService();
					}
					else
					{
						signInActual();
					}
				}
				else
				{
					m_fSignInOnServiceConnected = true;				
				}
				break;
				
			// Any result other than RESULT_OK from the sign-in screen, such as backing out, stops
			// the service and closes this activity.
			default:
				ExitProcess();
				break;
			}
			break;
			
		case ACTIVITY_ID_PREPARE_VPNSERVICE:
			switch(resultCode)
			{
			case Activity.RESULT_OK:
				signInActual();
				break;
				
			// Declining VPN consent ends the app the same way, since VPN mode cannot sign in
			// without it.
			default:
				ExitProcess();
				break;
			}
			
		default:
			break;
		}
	}
    
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		
		switch(id)
		{
		case DIALOG_ID_SIGNIN_PROGRESS:
			// Empty title, indeterminate and cancelable; cancelling signs the service out and
			// reopens the sign-in view with no error code.
			dialog = ProgressDialog.show(this, "", 
					getString(R.string.esSignInProgress), true, true,
					new DialogInterface.OnCancelListener(){

						@Override
						public void onCancel(DialogInterface dialog) {
							m_service.SignOut();
							ShowSignInView(0);
						}
					});
			break;
		}
		
	    return dialog;
	}
	
	/**
	 * The service is stopped only when bound; the activity finishes either way.
	 */
	private void ExitProcess()
	{		
		if (m_service != null)
		{
			m_service.stopClientService();
		}
		
		this.finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{   
		MenuInflater inflater = getMenuInflater();
		
		// VPN mode inflates the sign-in menu, so the port-forward settings items are absent there.
		if (m_fVpnMode)
		{
			//Restricted menu when VPN mode is on
			inflater.inflate(R.menu.signin_menu, menu);
		}
		else
		{
			inflater.inflate(R.menu.mainframe_menu, menu);
		}
	   return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean bHandled = true;
		
		switch (item.getItemId()) 
	    {
		case R.id.menu_exit:
			ExitProcess();
			break;
			
		case R.id.menu_help:
			LaunchBrowser(this, Mainframe.URL_TALVADEX_HOME);
			break;
			
		case R.id.menu_settings_static_port_forward:
			Intent intent = new Intent(Mainframe.this, StaticPortForward.class);
			startActivity(intent);
			break;
			
		case R.id.menu_settings_dynamic_port_forward:
			m_dynPortForward = null; //Force re-read dynamic port forward database
			
			Intent intentDynamic = new Intent(Mainframe.this, DynamicPortForward.class);
			startActivity(intentDynamic);
			break;
	    
	    default:
	    	// Ids not handled here go to the base class, whose return value is passed on.
	    	bHandled = super.onOptionsItemSelected(item);
	    }
		
	    return bHandled;
	}
	
	/**
	 * Static and taking any Activity so other screens can open a page; ACTION_VIEW with the
	 * BROWSABLE category targets a browser.
	 */
	public static void LaunchBrowser(Activity activity, String strUrl)
	{
		Intent intent = new Intent(); 
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE); 
		intent.setData(Uri.parse(strUrl)); 
		activity.startActivity(intent); 		
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // Only rows of a ComputerListView get items; other views get none beyond the base class.
        if (v instanceof ComputerListView)
        {
        	ComputerListView computerListView = (ComputerListView)v;
        	
        	//Get the specific computer info
        	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        // The menu info is cast to AdapterContextMenuInfo, whose position picks the computer
	        // from the list.
	        ClientOM.OMComputerInfo computerInfo = (ClientOM.OMComputerInfo) computerListView.getItemAtPosition(info.position);
	        
	        // Online computers get mode-specific items; offline ones get only Wake on LAN.
	        if (computerInfo.fOnline)
	        {
		        if (m_fVpnMode)
		        {
		        	//VPN Mode - Copy IP Address to clipboard
	                menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.copy_ip_address));		        			        	
		        }
		        else
		        {
			        //Tunnel Mode - Dynamic Port Forward and Static Port Forward
			        //Add existing dynamic port forwards to context menu
		        	if (m_dynPortForward == null)
			        {
			        	//The port forward list is stale. Re-read the database.
			        	m_dynPortForward = DynamicPortForward.GetEntries(this);
			        }
			        
			        // Each entry becomes one item whose id is its array index; for example, a
			        // first entry described "SSH" with remote port 22 shows "SSH (22)" with id 0.
			        for (int i=0; i<m_dynPortForward.length; i++)
			        {
			        	String s = String.format(Locale.getDefault(), "%s (%d)",
			        			m_dynPortForward[i].description, m_dynPortForward[i].remotePort);			        	
			        	
			        	//groupID = 0, itemID = i, order = 0
			        	menu.add(0, i, 0, s);
			        }
		        }
	        }
	        else
	        {        	
	        	menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.wake_on_lan));		
	        }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) 
    {    	
    	// The clicked row's parent is the ComputerListView, so the computer is recovered the same
    	// way as when the menu was built.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		ComputerListView computerListView = (ComputerListView)info.targetView.getParent();
        ClientOM.OMComputerInfo computerInfo = (ClientOM.OMComputerInfo) computerListView.getItemAtPosition(info.position);
    	
	    // Titles are compared before ids because Wake on LAN, Copy IP address and the first
	    // port-forward entry all use item id 0.
	    if (getString(R.string.wake_on_lan).equals(item.getTitle()))
	    {
	    	//Wake on LAN
	        ClientOM.WakeOnLan(computerInfo.guidComputerId.toString()); 
	    }
	    else if (getString(R.string.copy_ip_address).equals(item.getTitle()))
	    {
	    	//Copy IP Address to clipboard
	        m_service.setClipboard(computerInfo.strIPv4);
	    }
	    else
	    {
	    	//Tunnel Mode - the item id is the index of the selected dynamic port forward entry
	    	int pos = item.getItemId();
	    	// Ids outside the cached array are ignored.
	    	if (pos >= 0 && pos < m_dynPortForward.length)
	    	{	    	
		    	DynamicPortForward.Entry dpfEntry = m_dynPortForward[pos];
		    	
		    	// Passes the computer's IPv4 address and the entry's remote port to ClientOM, then
		    	// reports the mapping in a toast.
		    	ClientOM.SetDynamicTcpMapping(computerInfo.strIPv4, dpfEntry.remotePort);
		    	
		        // The local port is fixed. PortForwardEdit also puts it in the local port field
		        // for dynamic entries. An empty alias falls back to the computer name.
		        String strDPFInfo = String.format(getString(R.string.dynamicpf_notification),
		        		ClientOM.DYNAMICTCPMAPPING_SERVER_PORT, 
		        		computerInfo.strComputerAlias.length() == 0 ? computerInfo.strComputerName : computerInfo.strComputerAlias,
		        		dpfEntry.description, computerInfo.strIPv4, dpfEntry.remotePort);	            		        	        
		        
		        Toast.makeText(this, strDPFInfo, Toast.LENGTH_LONG).show();
	    	}
	    }
	    
	    // Returns true in every branch, so the selection counts as handled even when no action
	    // ran.
	    return true;
    }    

}
