/*
 * Base API client unchanged; the constructor only stores the server address and port.
 */
package com.nordezo.jdownloaderrc_api;

public class JDownloader_API_STABLE extends Jdownloader_API {
	
	public JDownloader_API_STABLE(String _ip, int _port) {
		super();
		super.setIpServer(_ip);
		super.setPortServer(_port);	
	}	
}
