package com.nordezo.jdownloaderrc_api;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Uses the nightly request paths, e.g. "/get/downloads/current/list" where the base class uses
 * "/get/downloads/currentlist".
 */
public class JDownloader_API_NIGHTLY extends Jdownloader_API {

	private final static String TAG = "JDownloader_API_NIGHTLY";

	public JDownloader_API_NIGHTLY(String _ip, int _port) {
		super();
		// ip and port are static in the base class, so this address applies to every API instance.
		super.setIpServer(_ip);
		super.setPortServer(_port);

		// Turns on start-after-adding and auto-adding in the server's grabber at construction. A
		// failure is only printed, so the object is still returned.
		try {
			// ajout automatique
			startAfterAdding(true);
			autoAdding(true);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String setPremiumEnable(boolean activate) throws Exception {
		String bool = activate ? "true" : "false";	
		return httpRequest("/set/premium/" + bool);
	}

	/**
	 * hack to activate the autostart Download in the list.
	 * 
	 * @param start - start after adding
	 * @throws Exception
	 */
	private String startAfterAdding(boolean start) throws Exception {
		return start ? httpRequest("/set/grabber/startafteradding/true") : httpRequest("/set/grabber/startafteradding/false");
	}
	
	private String autoAdding(boolean start) throws Exception {
		return start ? httpRequest("/set/grabber/autoadding/true") : httpRequest("/set/grabber/autoadding/false");
	}
	
	@Override
	public String getDownloadCurrentCount() throws Exception {
		return httpRequest("/get/downloads/current/count");
	}
	
	/**
	 * Return number of file finished
	 * Only avaible with JDownloader nightly
	 * 
	 * @return String
	 * @throws Exception
	 */
	@Override
	public String getDownloadFinishedCount() throws Exception {
		return httpRequest("/get/downloads/finished/count");
	}
	
	@Override
	public Package getDownloadCurrentList() throws Exception {
		return callService("http://" + getIpServer() + ":" + getPortServer() + "/get/downloads/current/list");
	}
	
	@Override
	public Package getDownloadAllList(){
		return callService("http://" + ip + ":" + port + "/get/downloads/all/list");
	}	

	/**
	 * Remove package from the jdownloader list
	 * @param packageName
	 */
	@Override
	public String removePackage (String packageName) throws Exception {
		return httpRequest("/action/downloads/remove/"+packageName);
	}
	
	@Override
	protected Package callService(String serviceLocation) {
		Package pkg = null;
		try {
			// URL du fichier XML
			URL url = new URL(serviceLocation);

			// Instanciation de la création d'un parser SAX
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			// Instanciation de notre Handler
			SaxPackageHandler myHandler = new SaxPackageHandler();
			// surcharge du nom de la balise.
			myHandler.TAG_PACKAGE="PACKAGES";
			xr.setContentHandler(myHandler);

			// No encoding is forced here, unlike the base class, so the parser follows the
			// document's own declaration.
			InputStream in = url.openStream();
			InputSource is = new InputSource(in);
			try {
				xr.parse(is);
			} finally {
				in.close();
			}
			pkg = myHandler.getPackage();

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return pkg;
	}	

}
