package com.nordanix.plugins.gluanalytics.network;

import javax.net.ssl.HttpsURLConnection;

public class GluTLS12SocketFactory {
	/**
	 * Only platforms below API 21 need TLS 1.2 switched on by hand. The app's minSdkVersion is 21,
	 * so every platform it runs on already has it on and the connection is left as it is.
	 */
	public static void fixTLSPre21(HttpsURLConnection conn) {
	}
}
