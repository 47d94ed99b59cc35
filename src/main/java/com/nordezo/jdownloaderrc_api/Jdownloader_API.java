package com.nordezo.jdownloaderrc_api;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Client for the JDownloader remote-control HTTP interface. Each call is one blocking GET whose
 * reply is the first line of the body.
 */
public class Jdownloader_API {

	private final static String TAG = "Jdownloader_API";

	/**
	 * variable d'ip
	 */
	protected static String ip;
	/**
	 * variable de port
	 */
	protected static int port;

	/**
	 * time out connexion
	 */
	private static int connectTimeout = 10 * 1000;
	/**
	 * time out lecture
	 */
	private static int readTimeout = 30 * 1000;

	public Jdownloader_API() {
	}

	/**
	 * ip and port are static, so every instance, subclasses included, talks to the last address
	 * set.
	 */
	public Jdownloader_API(String _ip, int _port) {
		ip = _ip;
		port = _port;
	}

	/**
	 * définir l'ip du serveur
	 * 
	 * @param _ip
	 */
	public void setIpServer(String _ip) {
		ip = _ip;
	}

	/**
	 * Obtenir l'ip du serveur
	 */
	public String getIpServer() {
		return ip;
	}

	/**
	 * definir le port du serveur
	 * 
	 * @param _port
	 */
	public void setPortServer(int _port) {
		port = _port;
	}

	/**
	 * Obtenir le port du serveur
	 * 
	 */
	public int getPortServer() {
		return port;
	}

	/**
	 * Timeout connection en millisecondes
	 * 
	 * @param _timeout
	 *            in millisecond
	 */
	public void setConnectTimeout(int _timeout) {
		// Static like the address, so the new value applies to all instances from their next
		// request.
		connectTimeout = _timeout;
	}

	/**
	 * Obtenir le timeout actuel de connexion en millisecondes.
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * Timeout d'attente de réponse de la requete
	 * 
	 * @param _timeout
	 *            en millisecondes
	 */
	public void setReadTimeout(int _timeout) {
		readTimeout = _timeout;
	}

	/**
	 * obtenir le timeout actuel dans les attentes de réponses.
	 */
	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * Return current jdownloader speed
	 * 
	 * @return String
	 * @throws Exception
	 */
	public String getSpeed() throws Exception {
		return httpRequest("/get/speed");
	}

	/**
	 * Return ip
	 * 
	 * @return String
	 * @throws Exception
	 */
	public String getIp() throws Exception {
		return httpRequest("/get/ip");
	}

	/**
	 * Return the random ip from jdownloader
	 * 
	 * @return String
	 * @throws Exception
	 */
	public String getRandomIp() throws Exception {
		return httpRequest("/get/randomip");
	}

	/**
	 * Return if jdownloader config is open or not
	 * 
	 * @return String
	 * @throws Exception
	 */
	public String getConfig() throws Exception {
		return httpRequest("/get/config");
	}

	public String getVersion() throws Exception {
		return httpRequest("/get/version");
	}

	public String getRCVersion() throws Exception {
		return httpRequest("/get/rcversion");
	}

	/**
	 * Return speed limit of Jdownloader
	 * 
	 * @return String
	 * @throws Exception
	 */
	public String getSpeedLimit() throws Exception {
		return httpRequest("/get/speedlimit");
	}

	/**
	 * Return true if is reconnect
	 * 
	 * @return String(boolean)
	 * @throws Exception
	 */
	public String getIsReconnect() throws Exception {
		return httpRequest("/get/isreconnect");
	}

	/**
	 * Return Download Status (Running or Stopped)
	 * 
	 * @return String
	 * @throws Exception
	 */
	public String getDownloadStatus() throws Exception {
		return httpRequest("/get/downloadstatus");
	}

	/**
	 * Return active downloads count
	 * 
	 * @return String
	 * @throws Exception
	 */
	public String getDownloadCurrentCount() throws Exception {
		return httpRequest("/get/downloads/currentcount");
	}

	/**
	 * Ret listing package in process download
	 * 
	 * @return Package -> ArrayList
	 * @throws Exception
	 */
	public Package getDownloadCurrentList() throws Exception {
		// Returns null instead of throwing when the request or the parsing fails.
		return callService("http://" + ip + ":" + port
				+ "/get/downloads/currentlist");
	}

	/**
	 * Return count for all current and waiting downloaded
	 * 
	 * @return String
	 * @throws Exception
	 */
	public String getDownloadAllCount() throws Exception {
		return httpRequest("/get/downloads/allcount");
	}

	/**
	 * return Arraylist all package from in progress and waiting downloaded
	 * 
	 * @return Package -> ArrayList
	 */
	public Package getDownloadAllList() {
		return callService("http://" + ip + ":" + port
				+ "/get/downloads/alllist");
	}

	/**
	 * Return File finished download count
	 * 
	 * @return String
	 * @throws Exception
	 */
	public String getDownloadFinishedCount() throws Exception {
		return httpRequest("/get/downloads/finishedcount");
	}

	/**
	 * Return link list from finished downloaded
	 * 
	 * @return String
	 * @throws Exception
	 */
	public String getDownloadFinishedList() throws Exception {
		return httpRequest("/get/downloads/finishedlist");
	}

	/**
	 * Start download
	 * 
	 * @return String
	 * @throws Exception
	 */
	public String startDownload() throws Exception {
		return httpRequest("/action/start");
	}

	/**
	 * stop download
	 * 
	 * @return String
	 * @throws Exception
	 */
	public String stopDownload() throws Exception {
		return httpRequest("/action/stop");
	}

	/**
	 * pause download
	 * 
	 * @throws Exception
	 * @return String
	 */
	public String pauseDownload() throws Exception {
		return httpRequest("/action/pause");
	}

	/**
	 * On start=>stop / on stop=>start
	 * 
	 * @return String
	 * @throws Exception
	 */
	public String toggleDownload() throws Exception {
		return httpRequest("/action/toggle");
	}

	/**
	 * update jdownloader
	 * 
	 * @param force
	 * @return String
	 * @throws Exception
	 */
	public String update(boolean force) throws Exception {
		String sforce;
		if (force) {
			sforce = "1";
		} else {
			sforce = "0";
		}
		// force true gives "/action/update/force1", false gives "/action/update/force0".
		return httpRequest("/action/update/force" + sforce);
	}

	/**
	 * Reconnection
	 * 
	 * @return String
	 * @throws Exception
	 */
	public String reconnect() throws Exception {
		return httpRequest("/action/reconnect");
	}

	/**
	 * restart jdownloader
	 * 
	 * @return String
	 * @throws Exception
	 */
	public String restart() throws Exception {
		return httpRequest("/action/restart");
	}

	/**
	 * shutdown jdownloader
	 * 
	 * @return String
	 * @throws Exception
	 */
	public String shutdown() throws Exception {
		return httpRequest("/action/shutdown");
	}

	/**
	 * add links to jdownloader
	 * 
	 * @throws Exception
	 */
	public String addLinks(String links) throws Exception {
		
		// Encoded as ISO-8859-1 so all links fit into one path segment, e.g. a space becomes "+"
		// and "/" becomes "%2F".
		String encodedlinks = URLEncoder.encode(links, "ISO-8859-1");
		String response = httpRequest("/action/add/links/grabber0/start1/"
				+ encodedlinks);

		// When the reply lists no added links, a second request sends the links as given.
		if (response.equals("Link(s) added. ()")) {
			response = httpRequest("/action/add/links/grabber0/start1/" + links);
		}

		return response;
	}

	/**
	 * premium premium is enable or not
	 * 
	 * @param activate true to enable, false to disable
	 * @throws Exception
	 */
	public String setPremiumEnable(boolean activate) throws Exception {
		String bool = activate ? "true" : "false";
		return httpRequest("/action/set/premiumenabled/" + bool);
	}

	/**
	 * Define a max speed for download jdownloader
	 * 
	 * @param limit
	 * @return String
	 * @throws Exception
	 */
	public String setDownloadSpeedLimit(String limit) throws Exception {
		// A null or empty limit is sent as "0".
		return httpRequest("/action/set/download/limit/"
				+ ((limit == null || limit.equals("")) ? "0" : limit));
	}

	/**
	 * Max in line file download limited before wait time by jdownloader
	 * 
	 * @param limit
	 * @return String
	 * @throws Exception
	 */
	public String setDownloadMax(String limit) throws Exception {
		// A null or empty limit is sent as "0".
		return httpRequest("/action/set/download/max/"
				+ ((limit == null || limit.equals("")) ? "0" : limit));
	}

	/**
	 * Remove package from the jdownloader list for most base jdownloader
	 * software, not implemented
	 * 
	 * @param packageName
	 */
	public String removePackage(String packageName) throws Exception {
		// Returns a fixed message without contacting the server. The nightly subclass overrides
		// this.
		Log.i(TAG, "removePackage : " + packageName);

		return "Functionality only avaible on nightly build of JDownloader";
	}

	/**
	 * Make querry the server(jdownloader)
	 * 
	 * @param requestUrl
	 * @return return of the operation on jdownloader
	 */
	protected String httpRequest(String requestUrl) throws Exception {
		// No slash or encoding is added, so requestUrl must start with "/" and be already encoded.
		String addr = "http://" + ip + ":" + port + requestUrl;

		// Initiate the connection
		URL url = new URL(addr);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		// The timeouts are read on each call, so setter changes apply to the next request.
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);

		// très très sale décidément !
		try {
			// this workaround is not proper, but need for Honeycomb +
			Class strictModeClass = Class.forName("android.os.StrictMode");
			// Reflection sets the lax StrictMode thread policy so network use on the calling
			// thread is not rejected on API 11 and later. Where the classes are missing, the
			// exception is ignored and the request goes ahead.
			Class threadPolicyClass = Class.forName("android.os.StrictMode$ThreadPolicy");

			// Create objects after all classes are loaded
			Object lax = threadPolicyClass.getField("LAX").get(null);

			Method method_setThreadPolicy = strictModeClass.getMethod("setThreadPolicy",
					threadPolicyClass);

			method_setThreadPolicy.invoke(null, lax);

		} catch (Exception e1) {
		}
		String text;
		try {
			// Here's where it can return a timeout error
			conn.connect();

			// Read the response from the server
			InputStream in = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			// Only the first line of the body is kept; null if the body is empty.
			text = reader.readLine();
		} finally {
			// Disconnect, also when the request fails
			conn.disconnect();
		}

		return text;
	}

	/**
	 * Fetches the XML at serviceLocation and parses it into a Package. Returns null on any error.
	 */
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
			xr.setContentHandler(myHandler);

			InputStream in = url.openStream();
			InputSource is = new InputSource(in);
			// Forces ISO-8859-1 whatever encoding the document declares.
			is.setEncoding("ISO-8859-1");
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

	/**
	 * send captcha
	 * 
	 * @param newCaptcha
	 * @throws Exception
	 */
	public void sendCurrentCaptcha(String newCaptcha) throws Exception {
		Log.w(TAG, "sendCurrentCaptcha method is for nighlty use only");
	}

	/**
	 * Return the captcha image url
	 */
	public String getCurrentCaptchaUrl() {
		Log.w(TAG, "getCurrentCaptchaUrl method is for nighlty use only");

		// Always null here, so callers must handle a missing captcha URL.
		return null;
	}

}
