/*
 * Static helpers that report the device's network identity and connection state: a cached Wi-Fi
 * MAC address, a public IP fetched over HTTP with a local fallback, local addresses read from
 * network interfaces or from the Wi-Fi connection, and a coarse connection type code. The MAC
 * address is kept in the shared Config.MacAddress field, so it lasts between calls and other code
 * can see it. getPublicIP falls back to getDeviceIPAddress on any failure, and getIPv4Address uses
 * intToIp to format the Wi-Fi address. Failures are logged through DebugMessage under the DEV tag.
 */
package jalsanor.hamastars.ebook.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONObject;

import jalsanor.hamastars.ebook.Loader.Config;

public class NetUtility
{
	/**
	 * Tag passed to every DebugMessage call in this class.
	 */
	static final String DEV = "NetUtility";
	
	public static String getMacAddress(Context _context)
	{
		// The address is cached in Config.MacAddress and only a null value triggers a fresh query,
		// so if the Wi-Fi service reports null the lookup repeats on the next call.
		if (Config.MacAddress != null)
		{
			return Config.MacAddress;
		}
		else
		{
			WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			Config.MacAddress = wifiInfo.getMacAddress();
			return Config.MacAddress;
		}
	}

	/**
	 * 取得公共IP
	 * @param useIPv4
	 * @return
	 */
	public static String getPublicIP(boolean useIPv4)
	{
		try
		{
			// Asks a public geolocation endpoint over plain HTTP for the caller's address as JSON;
			// useIPv4 has no effect on this request and only matters for the fallback.
			URL url = new URL("http://freegeoip.net/json/");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String ipInfo = "";
			String data = "";
			// Lines are joined with no separator, which leaves JSON intact because newlines
			// between tokens are only whitespace.
			while ((ipInfo = buffer.readLine()) != null)
			{
				data += ipInfo;
			}
			JSONObject object = new JSONObject(data);
			// Any failure here, such as no network, a body that is not JSON, or no "ip" key
			// (JSONObject.get throws), lands in the catch and falls back to a local interface
			// address.
			return object.get("ip").toString();
		}
		catch (Exception e)
		{
			return NetUtility.getDeviceIPAddress(useIPv4);
		}
	}
	
	/**
	 * 取同IP
	 * @param useIPv4	是否使用 IPv4
	 * @return
	 */
	public static String getDeviceIPAddress(boolean useIPv4)
	{
		try
		{
			// Interfaces and their addresses are walked in the order the platform lists them, and
			// the first non-loopback address of the requested family wins, so a device with
			// several active interfaces may not return the one expected.
			List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface networkInterface : networkInterfaces)
			{
				List<InetAddress> inetAddresses = Collections.list(networkInterface.getInetAddresses());
				for (InetAddress inetAddress : inetAddresses)
				{
					if (!inetAddress.isLoopbackAddress())
					{
						// Upper-casing only changes IPv6 hex digits and zone names; dotted IPv4
						// text is unchanged, so the family test is unaffected.
						String hostAddress = inetAddress.getHostAddress().toUpperCase();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(hostAddress);
						if (useIPv4)
						{
							if (isIPv4)
							{
								return hostAddress;
							}
						}
						else
						{
							if (!isIPv4)
							{
								// IPv6 link-local addresses carry a zone suffix after '%', which
								// is cut off: "FE80::1%WLAN0" becomes "FE80::1".
								int indexPercentage = hostAddress.indexOf('%');
								return (indexPercentage < 0) ? hostAddress : hostAddress.substring(0, indexPercentage);
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			DebugMessage.errorLog(DEV, "getDeviceIPAddress", "Exception: " + ex.toString());
		}

		// An empty string, not null, signals that no address matched or that enumeration failed.
		return "";
	}
	
	public static String getIPv6Address()
	{
		try
		{
			// Returns the first non-loopback address found, IPv4 or IPv6, without the family check
			// or zone stripping that getDeviceIPAddress applies; null means none was found or
			// enumeration failed.
			for (Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces(); enNetI.hasMoreElements();)
			{
				NetworkInterface netI = enNetI.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (inetAddress.isLoopbackAddress())
					{
						continue;
					}
					else
					{
						DebugMessage.informationLog(DEV, "getIPv6Address", "ip=" + inetAddress.getHostAddress().toString());
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		}
		catch (SocketException ex)
		{
			DebugMessage.errorLog(DEV, "getIPv6Address", "SocketException = "	+ ex.toString());
		}

		return null;
	}
	
	/**
	 * 取得 IPv4 位址
	 * @param _context
	 * @return
	 */
	public static String getIPv4Address(Context _context)
	{
		try
		{
			WifiManager m_wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
			if (!m_wifiManager.isWifiEnabled())
			{
				m_wifiManager.setWifiEnabled(true);
			}
			
			WifiInfo wifiInfo = m_wifiManager.getConnectionInfo();
			String ipAddress = intToIp(wifiInfo.getIpAddress());
			DebugMessage.informationLog(DEV, "getIPv4Address", "ip=" + ipAddress);
			return ipAddress;
		}
		catch (Exception e)
		{
			DebugMessage.errorLog(DEV, "getIPv4Address", "Exception = "	+ e.toString());
			return null;
		}
	}

	private static String intToIp(int i)
	{
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)	+ "." + (i >> 24 & 0xFF);
	}

	/*
	 * Get Newtwork status: 0 = none, 1 = mobile, 2 = wifi
	 */
	public static int netWorkState(Context _context)
	{
		ConnectivityManager netWorkStateManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isMobileConnect = false;
		// Indexes 0 and 1 are the TYPE_MOBILE and TYPE_WIFI constants; each is null-checked
		// because getNetworkInfo returns null for a network type the device does not support.
		if (netWorkStateManager.getNetworkInfo(0)!=null)
		{
			isMobileConnect = netWorkStateManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
		}
		boolean isWifiConnect = false;
		if(netWorkStateManager.getNetworkInfo(1)!=null)
		{
			isWifiConnect = netWorkStateManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		}
		
		// Mobile wins when both are up, so a device on Wi-Fi whose mobile data is also connecting
		// reports 1, not 2.
		if (!isMobileConnect && !isWifiConnect)
		{
			return 0;
		}
		else if (isMobileConnect)
		{
			return 1;
		}
		else if (isWifiConnect)
		{
			return 2;
		}
		
		return 0;
	}
}
