package com.talvadex.android;

/**
 * An IPv4 address with its subnet mask; CreateNicDevice takes the VPN route from it.
 */
public class SubnetUtils
{
	private final int m_address;
	private final int m_netmask;

	public SubnetUtils(String strAddress, String strMask)
	{
		m_address = toInteger(strAddress);
		m_netmask = toInteger(strMask);
	}

	public SubnetInfo getInfo()
	{
		return new SubnetInfo();
	}

	public final class SubnetInfo
	{
		public String getNetworkAddress()
		{
			return format(m_address & m_netmask);
		}

		public int getCidrPrefix()
		{
			return Integer.bitCount(m_netmask);
		}

		// The address itself, not the network, with the prefix length: 10.8.0.7/24.
		public String getCidrSignature()
		{
			return format(m_address) + "/" + getCidrPrefix();
		}
	}

	private static int toInteger(String strAddress)
	{
		int nAddress = 0;
		for (String strPart : strAddress.split("\\."))
			nAddress = (nAddress << 8) | Integer.parseInt(strPart);
		return nAddress;
	}

	private static String format(int nAddress)
	{
		// The unsigned shift keeps a top octet of 128 or more from printing as negative.
		return (nAddress >>> 24) + "." + ((nAddress >> 16) & 0xff) + "." + ((nAddress >> 8) & 0xff) + "." + (nAddress & 0xff);
	}
}
