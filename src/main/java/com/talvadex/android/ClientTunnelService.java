/*
 * Runs the native client layer inside a plain Android service and relays its events to the UI.
 * onCreate shows the foreground notification, initializes ClientOM with the app's files directory
 * and the device's ANDROID_ID, and loads saved sign-in details from NRConfig. A bound UI calls
 * setSignInInfo and SignIn, then ClientOM's callbacks update m_nStatus and m_nCurrentCommand and
 * tell the UI which view to show. A successful sign-in saves the credentials and starts a
 * synchronize, whose completion brings up the computer list.
 */
package com.talvadex.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.talvadex.android.ClientService.IClientService;
import com.talvadex.android.ClientService.IClientServiceCallback;
import com.talvadex.android.ClientService.UI_COMMAND_TYPE;
import com.talvadex.android.ClientService.USER_STATUS;
import com.talvadex.jni.ClientOM;
import com.talvadex.jni.ClientOM.IClientOMCallback;
import com.talvadex.jni.ClientOMException;

public class ClientTunnelService extends Service implements IClientService, IClientOMCallback {
	private USER_STATUS																m_nStatus = USER_STATUS.US_NOTSIGNIN;
	/**
	 * Records which asynchronous ClientOM operation is in flight, so OnOperationComplete can tell
	 * what finished; utNone means nothing is pending.
	 */
	private UI_COMMAND_TYPE                                                         m_nCurrentCommand = UI_COMMAND_TYPE.utNone;
	private NRConfig																m_config = null;
	private String																	m_username = null;
	private String																	m_password = null;
	private String																	m_domain = null;
	private boolean																	m_fRememberPassword = true;
	private IClientServiceCallback												    m_callback = null;
    private ClientServiceNotifier                                                   m_notifier = null;
	private final IBinder															m_binder = new LocalBinder();

	@Override
	public void onCreate() {
		Log.v(Mainframe.LOG_TAG, "ClientService.onCreate");
		super.onCreate();
		m_notifier = new ClientServiceNotifier();
		m_notifier.Show(this);
		try {
			ClientOM.Initialize(this, "/data/data/" + getPackageName() + "/files", 
					Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
                    false);
		} catch (ClientOMException e) {
			// An initialization failure is only reported as a toast carrying a code parsed from
			// the exception message; the service still goes on to load its configuration.
			String msg = String.format(getString(R.string.esServiceInitFailure), getString(R.string.app_name), Integer.parseInt(e.getMessage()));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
		m_config = new NRConfig();
		m_config.Load(this.getApplication());
		// When no value was saved the default is true, so passwords are remembered unless the user
		// turned that off.
		m_fRememberPassword = Boolean.parseBoolean(m_config.getProperty(NRConfig.REMEMBER_PASSWORD, Boolean.TRUE.toString()));
		m_username = m_config.getProperty(NRConfig.USERNAME_PROPERTY);
		// A password is read back only when remembering is on; otherwise m_password stays null
		// until setSignInInfo supplies one.
		if (m_fRememberPassword)
			m_password = m_config.getProperty(NRConfig.PASSWORD_PROPERTY);
		m_domain = m_config.getProperty(NRConfig.DOMAIN_PROPERTY);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Let the service run until it is stopped.
	    return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		ClientOM.Uninitialize();
		m_notifier.Hide(this);
		super.onDestroy();
		Log.v(Mainframe.LOG_TAG, "ClientService.onDestroy");
	}
    
	public class LocalBinder extends Binder {
        public IClientService getService() {
            return ClientTunnelService.this;
        }
    }

	@Override
	public IBinder onBind(Intent arg0) {
		return m_binder;
	}

	@Override
	public void SignIn() throws ClientOMException {
		// Only a signed-out service starts a new sign-in; repeated calls while US_SIGNINGIN do
		// nothing, and a signed-in service with no pending command just shows the computer list
		// again.
		if (USER_STATUS.US_NOTSIGNIN == m_nStatus) {
			m_nStatus = USER_STATUS.US_SIGNINGIN;
			try {
				ClientOM.SignIn(m_username, m_password, m_domain);
			} catch (Exception e) {
				// A sign-in that fails at once leaves the service signed out, so it can be tried again.
				m_nStatus = USER_STATUS.US_NOTSIGNIN;
				throw e;
			}
		} 
		else if (USER_STATUS.US_SIGNEDIN == m_nStatus && UI_COMMAND_TYPE.utNone == m_nCurrentCommand) {
			if (m_callback != null)
				m_callback.ShowComputerListView();
		}
	}

	@Override
	public void SignOut() {
		ClientOM.SignOut();
	}

	@Override
	public void setCallback(IClientServiceCallback callback) {
		m_callback = callback;
	}

	@Override
	public USER_STATUS getUserStatus() {
		return m_nStatus;
	}

	@Override
	public String getUsername() {
		return m_username;
	}

	@Override
	public String getPassword() {
		return m_password;
	}

	@Override
	public String getDomain() {
		return m_domain;
	}

	@Override
	public boolean getRememberPassword() {
		return m_fRememberPassword;
	}

	@Override
	public void setSignInInfo(String username, String password, String domain,
			boolean fRememberPassword) {
		m_username = username;
		m_password = password;
		m_domain = domain;
		m_fRememberPassword = fRememberPassword;
	}

	@Override
	public void setClipboard(String data) {
	}

	@Override
	public void stopClientService() {
		stopSelf();
	}

	@Override
	public void OnSignInStatusChanged(boolean fSignedIn, int hrReason, int nValidDays) {
		if (fSignedIn) {
			m_nStatus = USER_STATUS.US_SIGNEDIN;
			m_config.setProperty(NRConfig.REMEMBER_PASSWORD, Boolean.toString(m_fRememberPassword));
			m_config.setProperty(NRConfig.USERNAME_PROPERTY, m_username);
			// With remembering off an empty string is stored, replacing any password saved
			// earlier.
			m_config.setProperty(NRConfig.PASSWORD_PROPERTY, m_fRememberPassword ? m_password : "");
			m_config.setProperty(NRConfig.DOMAIN_PROPERTY, m_domain);
			m_config.Save();
			
			// The sync is marked pending before it starts, so the matching OnOperationComplete
			// shows the computer list.
			m_nCurrentCommand = UI_COMMAND_TYPE.utSyncClientDB;
			ClientOM.Synchronize();
		}
		else {
			m_nStatus = USER_STATUS.US_NOTSIGNIN;
			if (UI_COMMAND_TYPE.utSignOut == m_nCurrentCommand)
				m_nCurrentCommand = UI_COMMAND_TYPE.utNone;
			if (m_callback != null) {
				m_callback.ShowSignInView(hrReason);
			}
		}
	}

	@Override
	public void OnOperationComplete(int hresult) {
		// The command is cleared before the UI is called, so a command started from inside the
		// callback keeps its own value; only a finished sync changes the view.
		UI_COMMAND_TYPE nLastCommand = m_nCurrentCommand;
		m_nCurrentCommand = UI_COMMAND_TYPE.utNone;
		switch (nLastCommand) {
			case utSyncClientDB:
				if (m_callback != null) {
					m_callback.ShowComputerListView();
				}
				break;
		}
	}

	@Override
	public void OnComputerStatusChanged(boolean fSyncNeeded) {
		// Events arriving before sign-in completes are ignored. A needed sync shows the list only
		// once it completes; otherwise the list is refreshed at once.
		if (USER_STATUS.US_SIGNEDIN == m_nStatus) {
			if (fSyncNeeded) {
				m_nCurrentCommand = UI_COMMAND_TYPE.utSyncClientDB;
				ClientOM.Synchronize();
			}
			else if (m_callback != null) {
				m_callback.ShowComputerListView();
			}
		}
	}

	@Override
	public void OnServiceStatusChanged(boolean fRunDown, int hrReason) {
		if (fRunDown) {
			if (m_callback != null) {
				m_callback.ShowSignInView(hrReason);
			}
		}
	}

	@Override
	public void OnCheckSoftwareUpdateCompleted(boolean fForceCheck,
			boolean fUpdateAvailable, String strLatestVersion) {
	}

	@Override
	public void GetCustomPropertiesCallback(byte[] rgLogo1, byte[] rgLogo2,
			String strLink1, boolean fUpToDate) {
	}

	private  Handler																m_handler = new Handler();
	@Override
	public void OnMessageQueued() {
		// The Handler was created with the service on the main thread, so queued messages are
		// handled there whichever thread reported them.
		m_handler.post(new Runnable() {
		        public void run() {
		        	ClientOM.HandleQueuedMessages();
		        }
		});
	}
	
	@Override
	public int CreateNicDevice(String strVirtualIP, int nPrefixLength, String strSubnetMask) {
		// This service creates no network interface: it reports 0 here and ProtectSocket does
		// nothing.
		return 0;
	}

	@Override
	public void ProtectSocket(int nSocket) {
	}
}
