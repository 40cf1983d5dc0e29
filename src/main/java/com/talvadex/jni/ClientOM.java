/*
 * Connects Java to a native library through static methods: some call into native code, and others
 * are called by native code and pass the event on to one registered callback object. Initialize
 * stores that callback, and each forwarding method reads it, so Initialize has to run before
 * native events arrive. Lists are built in steps: a getter creates a shared static list, calls a
 * native enumerator that calls back once per item to add it, then hands the collected items to its
 * caller. The static initializer loads the native library, either through a method found by
 * reflection on another class or directly by name.
 */
package com.talvadex.jni;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

public abstract class ClientOM 
{
	public static final String DYNAMICTCPMAPPING_REMOTE_ADDRESS = "$NRIPAddress";
	public static final int DYNAMICTCPMAPPING_SERVER_PORT = 32973;
	
	// Interface methods
	static IClientOMCallback m_callback;
	
	private static native void Initialize(String szDBRootPath, String szAndroidId, boolean fVpnMode);
	/**
	 * The callback is stored before the native call, so any forward made by native code during or
	 * after initialization already has a target.
	 */
	public static void Initialize(IClientOMCallback callback, String szDBRootPath, String szAndroidId, boolean fVpnMode) throws ClientOMException
	{
		m_callback = callback;
		Initialize(szDBRootPath, szAndroidId, fVpnMode);
	}
	public static void OnSignInStatusChanged(boolean fSignedIn, int hrReason, int nValidDays)
	{
		m_callback.OnSignInStatusChanged(fSignedIn, hrReason, nValidDays);
	}
	public static void OnOperationComplete(int hresult)
	{
		m_callback.OnOperationComplete(hresult);
	}
	
	public static void OnComputerStatusChanged(boolean fSyncNeeded) 
	{
		m_callback.OnComputerStatusChanged(fSyncNeeded);
	}
	public static void OnServiceStatusChanged(boolean fRunDown, int hrReason) 
	{
		m_callback.OnServiceStatusChanged(fRunDown, hrReason);
	}
	public static void OnCheckSoftwareUpdateCompleted(boolean fForceCheck, boolean fUpdateAvailable, String strLatestVersion)
	{
		m_callback.OnCheckSoftwareUpdateCompleted(fForceCheck, fUpdateAvailable, strLatestVersion);
	}
	public static void OnMessageQueued() 
	{
		m_callback.OnMessageQueued();
	}
	public static void ProtectSocket(int nSocket)
	{
		m_callback.ProtectSocket(nSocket);
	}
	/**
	 * Whatever int the callback returns goes straight back to the native caller.
	 */
	public static int CreateNicDevice(String strVirtualIP, int nPrefixLength, String strSubnetMask)
	{
		return m_callback.CreateNicDevice(strVirtualIP, nPrefixLength, strSubnetMask);
	}
	
	public static native void Uninitialize();
	public static native void HandleQueuedMessages();
	public static native void SignIn(String strEmailAddress, String strPassword, String strDeviceName);
	public static native void SignOut();
	public static native void Synchronize();
	
	// Category/Computers
	private static ArrayList<OMCategoryInfo> m_alEnumerateCategories = null;
	/**
	 * Each list is meant to be non-null only while its getter runs a native enumeration, so the
	 * matching per-item callbacks must arrive inside that window.
	 */
	private static ArrayList<OMComputerInfo> m_alEnumerateComputers = null;
	public static class OMCategoryInfo
	{
		public UUID guidCategoryId;
		public String strCategoryName;
		
		public String toString()
		{
			return strCategoryName;
		}
	}
	public static class OMComputerInfo
	{
		public UUID guidComputerId;
		public String strComputerName;
		public String strComputerAlias;
		public String strSoftwareEdition;
		public String strDomainName;
		public boolean fOnline;
		public String strIPv4;
		
		public String toString()
		{
			// Prefers the alias when it is non-empty; for example, alias "" and name "PC1" give
			// "PC1". The alias must not be null.
			return (strComputerAlias.length() > 0) ? strComputerAlias : strComputerName;
		}
	}
	
	/**
	 * The list is created, filled by native callbacks during EnumerateCategories, copied to an
	 * array, and then cleared.
	 */
	public static OMCategoryInfo[] GetCategories()
	{
		m_alEnumerateCategories = new ArrayList<OMCategoryInfo>();
		EnumerateCategories();
		// An array of exactly the list's size lets toArray fill and return that same array.
		OMCategoryInfo[] rgCategories = new OMCategoryInfo[m_alEnumerateCategories.size()];
		rgCategories = m_alEnumerateCategories.toArray(rgCategories);
		// Setting the field back to null ends the window, so later callbacks have no list to add
		// to.
		m_alEnumerateCategories = null;
		return rgCategories;
	}
	/**
	 * guidCategoryId must be non-null; native code receives its standard hyphenated string form.
	 */
	public static OMComputerInfo[] GetComputersByCategory(UUID guidCategoryId)
	{
		m_alEnumerateComputers = new ArrayList<OMComputerInfo>();
		EnumerateComputersByCategory(guidCategoryId.toString());
		OMComputerInfo[] rgComputers = new OMComputerInfo[m_alEnumerateComputers.size()];
		rgComputers = m_alEnumerateComputers.toArray(rgComputers);
		m_alEnumerateComputers = null;
		return rgComputers;
	}
	/**
	 * Unlike the two array getters, this one returns the shared list itself and does not reset the
	 * field to null afterwards.
	 */
	public static ArrayList<OMComputerInfo> GetServerComputers() 
	{
		 m_alEnumerateComputers = new ArrayList<OMComputerInfo>();
		 EnumerateServerComputers();
		 return m_alEnumerateComputers;
	}
		
	private static native void EnumerateCategories();
	/**
	 * Called from native code once per category. strId must be in UUID text form, or
	 * UUID.fromString throws IllegalArgumentException.
	 */
	public static void EnumerateCategoriesCallback(String strId, String strName)
	{
		OMCategoryInfo category = new OMCategoryInfo();
		category.guidCategoryId = UUID.fromString(strId);
		category.strCategoryName = strName;
		m_alEnumerateCategories.add(category);
	}
	private static native void EnumerateComputersByCategory(String strCategoryId);
	/**
	 * Both computer getters share this callback, so each item goes to whichever list the current
	 * getter created.
	 */
	public static void EnumerateComputersCallback(String strId, String strName, String strAlias, String strEdition, String strDomain, boolean fOnline, String strIPv4)
	{
		OMComputerInfo computer = new OMComputerInfo();
		computer.guidComputerId = UUID.fromString(strId);
		computer.strComputerName = strName;
		computer.strComputerAlias = strAlias;
		computer.strSoftwareEdition = strEdition;
		computer.strDomainName = strDomain;
		computer.fOnline = fOnline;
		computer.strIPv4 = strIPv4;
		m_alEnumerateComputers.add(computer);
	}
	
	private static native void EnumerateServerComputers();
	public static native void SynchronizeServerComputers();
	public static native void GetCustomProperties(String strRedeemCode);
	/**
	 * The logo byte arrays are passed to the registered callback as they are.
	 */
	public static void GetCustomPropertiesCallback(byte[] rgLogo1, byte[] rgLogo2, String strLink1, boolean fUpToDate)
	{
		m_callback.GetCustomPropertiesCallback(rgLogo1, rgLogo2, strLink1, fUpToDate);
	}
	
	public static native void AddCategory(String strCategoryName);
	public static native void ChangeCategory(String strCategoryId, String strCategoryName);
	public static native void DeleteCategory(String strCategoryId);
	public static native void SetComputerCategory(String[] rgComputerIds, String strCategoryId);
	
	// User
	public static native void SynchronizeServerSettings();
	
	public static native void CheckSoftwareUpdate(boolean fForceCheck);	
	
	public static native void ChangePassword(String strOldPassword, String strNewPassword);
	public static native void WakeOnLan(String strMacAddress);
	
	public static native String GetErrorMessage(int hresult);
	// Settings
	public static native void ChangeUserSettings(int nSetting, int nValue);
	public static native void SetDynamicTcpMapping(String strRemoteAddress, int nServerPort);
	
	/**
	 * Receives the events that native code raises; CreateNicDevice is the only one that returns a
	 * value.
	 */
	public interface IClientOMCallback
	{
		void OnSignInStatusChanged(boolean fSignedIn, int hrReason, int nValidDays);
		void OnOperationComplete(int hresult);
		void OnComputerStatusChanged(boolean fSyncNeeded);
		void OnServiceStatusChanged(boolean fRunDown, int hrReason);
		void OnCheckSoftwareUpdateCompleted(boolean fForceCheck, boolean fUpdateAvailable, String strLatestVersion);
		void ProtectSocket(int nSocket);
		int CreateNicDevice(String strVirtualIP, int nPrefixLength, String strSubnetMask);
		void OnMessageQueued();
		void GetCustomPropertiesCallback(byte[] rgLogo1, byte[] rgLogo2, String strLink1, boolean fUpToDate);
	}
	
	static 
	{
		// load native library
		Class<?> mainFrameClazz = null;
		try 
		{
			// If the application class is present, it loads the library; otherwise the class is
			// not found and the fallback below is used.
			mainFrameClazz = Class.forName("com.talvadex.client.MainFrame");
		} 
		catch (ClassNotFoundException e1) 
		{
		}
		if (mainFrameClazz != null) 
		{
			try 
			{
				// Looks up a public method that takes no parameters and calls it as a static
				// method, with a null receiver.
				Method loadNativeMethod = mainFrameClazz.getMethod("LoadNativeLibrary",(Class<?>[]) null);
				loadNativeMethod.invoke(null, (Object[]) null);
			} 
			catch (Exception e)
			{
				// The failure is only printed, and class initialization carries on.
				e.printStackTrace();
			}
		} 
		else 
		{
			// The JVM maps this name to the platform's file name, such as libClientOMJni.so on
			// Linux and Android.
			System.loadLibrary("ClientOMJni");
		}
		
		m_callback = null;
		m_alEnumerateCategories = null;
		m_alEnumerateComputers = null;
	}
}
