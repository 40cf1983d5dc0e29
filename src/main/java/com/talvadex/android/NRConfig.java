/*
 * Properties subclass that stores key/value settings in a private app file. Load must run first
 * with the Application, because it keeps the context Save uses. Both return false on any exception
 * instead of throwing.
 */
package com.talvadex.android;

import android.app.Application;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class NRConfig extends Properties 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Null until Load; a Save before that throws inside the try and returns false.
	 */
	Application m_app;
	
	//Configuration property keys
	public static final String USERNAME_PROPERTY = "Username";
	public static final String PASSWORD_PROPERTY = "Password";
	public static final String DOMAIN_PROPERTY = "Domain";
	public static final String REMEMBER_PASSWORD = "RememberPassword";
	
	private static final String CONFIG_FILE_NAME = "Config.ini";
	
	public NRConfig()
	{
		m_app = null;
	}
		
	public boolean Load(Application app)
	{
		boolean fSuccess = false;
		
		m_app = app;
		
		//Load configuration
		try (FileInputStream fis = m_app.openFileInput(CONFIG_FILE_NAME))
		{
			// Clearing only after the file opens means a missing file leaves the current
			// properties untouched, while an opened file fully replaces them.
			clear();
			load(fis);
			fSuccess = true;
		}
		catch (Exception e)
		{
		}
		
		return fSuccess;
	}
	
	public boolean Save()
	{
		boolean fSuccess = false;
		
		//Save configuration
		// MODE_PRIVATE replaces the whole file with the current properties.
		try (FileOutputStream fos = m_app.openFileOutput(CONFIG_FILE_NAME, Context.MODE_PRIVATE))
		{
			// store, unlike the deprecated save, throws when writing fails.
			store(fos, "");
			fSuccess = true;
		}
		catch (Exception e)
		{
		}
		
		return fSuccess;
	}
}
