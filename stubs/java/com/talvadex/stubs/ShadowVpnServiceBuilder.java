package com.talvadex.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the VPN device: a Robolectric shadow of VpnService.Builder, registered in
 * robolectric.properties. Robolectric's own Builder fails in addAddress (the JVM has no
 * InetAddress.parseNumericAddress). This one takes the address and route, and establish() returns
 * a descriptor of a plain temporary file in place of the TUN device. See README.md.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder
{
	@RealObject
	private VpnService.Builder m_builder;

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength)
	{
		// Ignores both arguments, unlike Android, which rejects a bad address or prefix length.
		return m_builder;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength)
	{
		return m_builder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException
	{
		File device = File.createTempFile("tun", null);
		device.deleteOnExit();
		return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
	}
}
