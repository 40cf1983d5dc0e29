package com.talvadex.jni;

public class Utility
{
	/**
	 * True for a dotted IPv4 address: four decimal parts, each 0 to 255.
	 */
	public static boolean ValidateIP(String strIP)
	{
		// The -1 limit keeps trailing empty parts, so "1.2.3.4." fails the count of four.
		String[] rgParts = strIP.split("\\.", -1);
		if (rgParts.length != 4)
			return false;
		for (String strPart : rgParts)
		{
			if (!strPart.matches("[0-9]{1,3}") || Integer.parseInt(strPart) > 255)
				return false;
		}
		return true;
	}
}
