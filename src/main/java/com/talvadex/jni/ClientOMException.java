/*
 * Checked exception that ClientOM.Initialize declares for native-bridge start-up failures.
 */
package com.talvadex.jni;

public class ClientOMException extends Exception 
{
	private static final long serialVersionUID = 1L;

	public ClientOMException() 
	{
	}
	
	public ClientOMException(String txt)
	{
		super(txt);
	}
}
