/*
 * Holds the types shared by the UI and the client services: sign-in states, kinds of pending
 * command, the calls the UI makes on a bound service and the callbacks it gets back.
 */
package com.talvadex.android;

import com.talvadex.jni.ClientOMException;

public class ClientService {
	/**
	 * The services step from US_NOTSIGNIN to US_SIGNINGIN inside SignIn, then to US_SIGNEDIN when
	 * the native layer reports a successful sign-in.
	 */
	public static enum USER_STATUS {US_NOTSIGNIN, US_SIGNINGIN, US_SIGNEDIN};
	public static enum UI_COMMAND_TYPE {utNone, utSignOut, utSyncClientDB, 
										utAddCategory, utDeleteCategory, utChangeCategory,
										utAddComputers, utDeleteComputer, 
										utGetServerComputer, utWakeOnLan, utChangePassword, utGetSettingList};
	public static interface IClientServiceCallback {
		void ShowComputerListView();
		void ShowSignInView(int hrReason);
		void OnVpnDisconnect();
	}
	
	public static interface IClientService {
		USER_STATUS getUserStatus();
		void SignIn() throws ClientOMException;
		void SignOut();
		void setCallback(IClientServiceCallback callback);
		String getUsername();
		String getPassword();
		String getDomain();
		boolean getRememberPassword();
		void setSignInInfo(String username, String password, String domain, boolean fRememberPassword);
		void setClipboard(String data);
		void stopClientService();
	}
}
