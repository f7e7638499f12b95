/*
 * Splits "host:port" at the first colon; for example, "db:5432" gives host "db" and port 5432.
 * Without a colon the host is the whole string, and a missing or non-numeric port gives -1.
 */
package com.garnolor.adt.tools;

public class EwfHostnameTools {



	private EwfHostnameTools(){}


	public static String getHost(String address) {
		if (address != null) {
			return ((address.indexOf(":") > -1) ? address.substring(0, address.indexOf(":")) : address);
		}
		return null;
	}

	public static int getPort(String address) {
		int port = -1;
		if (address != null && address.indexOf(":") > -1) {
			try {
				port = Integer.parseInt(address.substring(address.indexOf(":") + 1));
			} catch (NumberFormatException e) {
				// port stays -1
			}
		}
		return port;
	}

}
