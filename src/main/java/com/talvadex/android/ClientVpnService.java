/*
 * Runs the native client layer inside an Android VpnService so that layer can open a real tunnel
 * interface. Sign-in, configuration and event handling follow ClientTunnelService. In addition,
 * CreateNicDevice builds the VPN interface and keeps its descriptor until stopClientService or
 * onDestroy closes it, ProtectSocket keeps the layer's own sockets outside the tunnel, and
 * onUnbind tells the UI the connection is gone.
 */
package com.talvadex.android;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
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

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ClientVpnService extends VpnService implements IClientService, IClientOMCallback {
	private USER_STATUS												m_nStatus = USER_STATUS.US_NOTSIGNIN;
	private UI_COMMAND_TYPE                                        	m_nCurrentCommand = UI_COMMAND_TYPE.utNone;
	private NRConfig												m_config = null;
	private String												    m_username = null;
	private String												    m_password = null;
	private String												    m_domain = null;
	private boolean												    m_fRememberPassword = true;
	private IClientServiceCallback								    m_callback = null;
	/**
	 * Owns the established VPN interface, null when none is open; closeFileDescriptor is the one
	 * place that closes and clears it.
	 */
	private ParcelFileDescriptor							     	    m_fileDescriptor = null;
	private final IBinder										    m_binder = new LocalBinder();

	@Override
	public void onCreate() {
		Log.v(Mainframe.LOG_TAG, "ClientService.onCreate");
		super.onCreate();
		try {
			ClientOM.Initialize(this, "/data/data/" + getPackageName() + "/files", 
					Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
                    true);
		} catch (ClientOMException e) {
			String msg = String.format(getString(R.string.esServiceInitFailure), getString(R.string.app_name), Integer.parseInt(e.getMessage()));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
		m_config = new NRConfig();
		m_config.Load(this.getApplication());
		// Defaults to true when nothing was saved; the password is read back only when it is true.
		m_fRememberPassword = Boolean.parseBoolean(m_config.getProperty(NRConfig.REMEMBER_PASSWORD, Boolean.TRUE.toString()));
		m_username = m_config.getProperty(NRConfig.USERNAME_PROPERTY);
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
		// A VPN interface that stopClientService did not close goes away with the service.
		closeFileDescriptor();
		super.onDestroy();
		Log.v(Mainframe.LOG_TAG, "ClientService.onDestroy");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Called once every client has unbound; the UI is told the VPN is disconnected. Returning
		// false means onRebind will not be called for later binds.
		if (m_callback != null)
			m_callback.OnVpnDisconnect();
		return false;
	}

	public class LocalBinder extends Binder {
        public IClientService getService() {
            return ClientVpnService.this;
        }
    }

	@Override
	public IBinder onBind(Intent arg0) {
		return m_binder;
	}

	@Override
	public void SignIn() throws ClientOMException {
		// Only a signed-out service begins a sign-in; a call during US_SIGNINGIN is ignored, and a
		// signed-in service with no pending command just shows the computer list.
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
	public void setSignInInfo(String username, String password, String domain, boolean fRememberPassword) {
		m_username = username;
		m_password = password;
		m_domain = domain;
		m_fRememberPassword = fRememberPassword;
	}

	@Override
	public void setClipboard(String data) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
        ClipData clip = ClipData.newPlainText(getString(R.string.app_name), data); 
        clipboard.setPrimaryClip(clip); 
	}

	@Override
	public void stopClientService() {
		// The interface is closed before stopSelf so traffic stops going to the tunnel even while
		// the service stays alive for still-bound clients.
		closeFileDescriptor();
		stopSelf();
	}

	private void closeFileDescriptor() {
		// Calling this again is harmless because the field is set to null after closing; a close
		// error is only logged.
		if (m_fileDescriptor != null) {
			try {
				m_fileDescriptor.close();
			} catch (IOException e) {
				Log.v(Mainframe.LOG_TAG, e.toString());
			}
			m_fileDescriptor = null;
		}
	}

	@Override
	public void OnSignInStatusChanged(boolean fSignedIn, int hrReason, int nValidDays) {
		if (fSignedIn) {
			m_nStatus = USER_STATUS.US_SIGNEDIN;
			m_config.setProperty(NRConfig.REMEMBER_PASSWORD, Boolean.toString(m_fRememberPassword));
			m_config.setProperty(NRConfig.USERNAME_PROPERTY, m_username);
			// An empty string is saved when remembering is off, replacing any password stored
			// before.
			m_config.setProperty(NRConfig.PASSWORD_PROPERTY, m_fRememberPassword ? m_password : "");
			m_config.setProperty(NRConfig.DOMAIN_PROPERTY, m_domain);
			m_config.Save();
			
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
		// Reading and clearing the command first lets a command started from the UI callback
		// survive; only a completed sync changes the view.
		UI_COMMAND_TYPE nLastCommand = m_nCurrentCommand;
		m_nCurrentCommand = UI_COMMAND_TYPE.utNone;
		switch (nLastCommand) {
			case utSyncClientDB:
				if (m_callback != null)
					m_callback.ShowComputerListView();
				break;
		}
	}

	@Override
	public void OnComputerStatusChanged(boolean fSyncNeeded) {
		// Ignored until signed in. A needed sync defers the list until OnOperationComplete;
		// otherwise the list is shown now.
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
	public void GetCustomPropertiesCallback(byte[] rgLogo1, byte[] rgLogo2, String strLink1, boolean fUpToDate) {
	}

	private  Handler																m_handler = new Handler();
	@Override
	public void OnMessageQueued() {
		// The Handler belongs to the main thread that created the service, so
		// ClientOM.HandleQueuedMessages runs there whichever thread reported the message.
		m_handler.post(new Runnable() {
		        public void run() {
		        	ClientOM.HandleQueuedMessages();
		        }
		});
	}
	
	@Override
	public int CreateNicDevice(String strVirtualIP, int nPrefixLength, String strSubnetMask) {
		// Builds the VPN interface for the address the native layer supplies and returns its raw
		// descriptor for that layer to use.
		Log.v(Mainframe.LOG_TAG, "ClientService.CreateNicDevice:" + strVirtualIP + "," + strSubnetMask);
		VpnService.Builder builder = new Builder();
		// IP with the subnet prefix length (255.255.255.0 = 24)
		builder.addAddress(strVirtualIP, nPrefixLength);
		// From Lollipop on, a route for the subnet that SubnetUtils derives from the address and
		// mask is added, so traffic for that network enters the tunnel; earlier versions get no
		// route here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			SubnetUtils.SubnetInfo info = new SubnetUtils(strVirtualIP, strSubnetMask).getInfo();
			Log.v(Mainframe.LOG_TAG, "ClientService.CreateNicDevice:LOLLIPOP:" + strVirtualIP + "," + strSubnetMask + "," + info.getNetworkAddress() + "," + info.getCidrSignature());
			builder.addRoute(info.getNetworkAddress(), info.getCidrPrefix());
		}
		// The session name appears in the system's VPN dialog and notification.
		builder.setSession("TalvaDex VPN");
		
		// The descriptor object is kept so it can be closed later, and only its integer number
		// goes back to ClientOM.
		m_fileDescriptor = builder.establish();
		return m_fileDescriptor.getFd();
	}

	@Override
	public void ProtectSocket(int nSocket) {
		// Keeps traffic on this socket outside the VPN, so the layer's own connection is not
		// routed back into the tunnel.
		protect(nSocket);
	}
}
