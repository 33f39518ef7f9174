/*
 * For each spatial data entry in the config, checks its save-to directory, posts the entry's
 * encoded parameters and any credentials to the server, and reads back a session cookie. It then
 * polls a second page with that cookie until a result file location is ready, downloads that file
 * (optionally from an alternate base URL), unzips it beside itself and deletes it. Each step
 * records failure in the shared successState field, and later steps for that entry run only while
 * it stays true. downloadFiles must run first, because it creates the logger and builds the auth
 * parameters that the other methods read.
 */
package pelmeZo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import calreRo.IlisAuthentication;
import calreRo.Param;
import calreRo.SpatialData;
import calreRo.SpatialDownloadConfig;

/**
 * This is the class that manages the downloading and saving of spatial data.
 * 
 *  Call downloadFiles to start the downloading process.
 *  
 */
public class Downloader {		
	//setting it to 2 hours
	private static final int MAX_TRIES = 720; // tries 720 times with 10 seconds gap between tries
	/**
	 * Each poll sleeps this long before its request, so 720 tries times 10000 ms gives 7,200,000
	 * ms, about 2 hours of waiting plus request time.
	 */
	private static final int MILLI_SECONDS_DELAY = 10000;
	/**
	 * Page names are appended directly to the server string, so this base, and any server passed
	 * in, must end with "/".
	 */
	private static final String DEFAULT_SPATIAL_DIRECT_SERVER_URL = "https://ogc.ntlis.nt.gov.au/spatialdownload/";
	/**
	 * Used both as the read buffer size and as the output stream buffer size during extraction.
	 */
	private static final int ZIP_EXTRACT_BUFFER = 2048;
	
	/**
	 * Supplies the authentication details and the ordered list of spatial data entries to process.
	 */
	private SpatialDownloadConfig config;	
	private String server;
	private String alternateDownloadUrl;
	private Logger logger;
	/**
	 * Appended to the POST body after the entry parameters; empty when no usable credentials were
	 * configured.
	 */
	private String authParams;
	
	//copy of the auth params with the password redacted, used for logging
	private String authParamsLogged; 
	
	/**
	 * Reset to true at the start of each entry; any failing step sets it false, and processData
	 * checks it before each later step.
	 */
	private boolean successState;
	
	/**
	 * Set per entry so every error message names the entry being processed.
	 */
	private String currentDownloadName;
	
	
	/**
	 * Constructor.
	 * 
	 * @param config : The configuration file with the download and saveing requests.
	 * @param server A different version of ilis to download files from. This is only for
	 * development or testing.
	 */
	public Downloader(SpatialDownloadConfig config, String server) {
		this.config = config;
		// A null server falls back to the default base URL.
		if (server != null) {
			this.server = server;
		} else {
			this.server = DEFAULT_SPATIAL_DIRECT_SERVER_URL;
		}
	}	
	
	/**
	 * Set the alternate download URL to use. The name of the result file
	 * returned by ilis is appended to this URL and the file is downloaded
	 * from there instead.
	 * 
	 * @param alternateDownloadUrl
	 */
	public void setAlternateDownloadUrl(String alternateDownloadUrl) {
		//cant have trailing / otherwise it stuffs up the spatialdownload url / xxx1234.zip
		this.alternateDownloadUrl = alternateDownloadUrl.replaceAll("/$", "");
	}

	/**
	 * Starts the downloading and saving process. Creates the logger.
	 */
	void downloadFiles() {
		logger = new Logger();
		// If the log file cannot be opened, nothing is downloaded, but the error count is still
		// printed and close is still called.
		if (logger.init()) {
			// Must run before processData, because sendInitialRequest reads authParams and
			// authParamsLogged.
			createAuthParams(config.getIlisAuthentication());			
			System.out.println("Downloading files");
			List<SpatialData> spatialDataList = config.getSpatialData();
			for (int i = 0; i < spatialDataList.size(); i++) {
				processData(spatialDataList.get(i));	
			}
			System.out.println("Finished downloading files\n");
		}
		System.out.println("----------- " + logger.getNumErrors() + " errors occurred");
		logger.close();
	}
	
	private void createAuthParams(IlisAuthentication auth) {
		String username = auth.getUsername();
		String password = auth.getPassword();
		// Both values must be non-blank, otherwise no credentials are sent at all; a username "a
		// b" would be sent as "a+b".
		if (username != null && username.trim().length() != 0
				&& password != null && password.trim().length() != 0) {
			String encodedUsername = URLEncoder.encode(username, StandardCharsets.UTF_8);
			this.authParams = "&username=" + encodedUsername + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
			// The logged copy keeps the real encoded username and only hides the password.
			this.authParamsLogged = "&username=" + encodedUsername + "&password=REDACTED";
		} else {
			this.authParams = "";
			this.authParamsLogged = this.authParams;
		}
	}
	
	private void processData(SpatialData data) {
		currentDownloadName = data.getName();
		String fileStr = data.getSaveTo();	
		// Resetting here lets a failure on one entry leave the following entries unaffected.
		successState = true;
		// Returns null, with the error already logged, when the path is blank, missing or not a
		// directory.
		File saveToDir = getOrCreateOutputDir(fileStr);
		
		if (saveToDir != null) {			
			//only do this if fileStr isn't empty
	
			String params = createParams(data.getParam());
			
			//stick current time on to the end of the params
			String loggingTime = String.valueOf(System.currentTimeMillis());
			// The value is milliseconds since the epoch; with no configured params the body starts
			// with "&logTime=".
			params += "&logTime=" + loggingTime;
			System.out.println("Downloading " + currentDownloadName + " to directory: " + saveToDir);
			
			File file = null;
			URL remoteFileURL = null;
			String fileName = null;
			
			try {
				String tomcatSessionId = sendInitialRequest(params);
				// sendInitialRequest may have set successState false, in which case the returned
				// session id is null and polling is skipped.
				if (successState) {
					remoteFileURL = getURLFromIlis(tomcatSessionId);
				}
				if (successState) {
					fileName = getFileName(remoteFileURL);
					if (fileName == null) {
						logger.logErrorOnData("url returned does not appear to have a valid filename: " + remoteFileURL, currentDownloadName);
						successState = false;
					} 
				}
				if (successState) {
					file = new File(saveToDir, fileName);
					// Keeps the last path segment with its leading slash, so a returned path
					// ending in /files/abc.zip with alternate base B becomes B/abc.zip.
					if (alternateDownloadUrl != null) {
						String remoteFileUrlAsString = remoteFileURL.toString();
						int lastSlash = remoteFileUrlAsString.lastIndexOf("/");
						remoteFileURL = new URL(alternateDownloadUrl + remoteFileUrlAsString.substring(lastSlash));
					}				
					System.out.println("Downloading result file: " + remoteFileURL);				
									
					downloadFile(file, remoteFileURL);
					System.out.println("Finished downloading " + currentDownloadName + " to directory: " + saveToDir);					

				} else {
					// The failure has already been logged, so there is nothing to extract.
					return;
				}								
			} catch (Exception ex) {
				//unexpected errors are logged with their stack trace
				logger.logErrorWithStackTrace("downloading", currentDownloadName, params, ex);
				// Returning skips extraction, so a partially downloaded file is left in place.
				return;
			}
			
			if (successState) {
				try {
					System.out.println("Extracting " + currentDownloadName);
					extractFile(file);
					System.out.println("Finished extracting " + currentDownloadName);					
					// The zip is deleted only after extraction succeeds; if extraction throws, it
					// remains on disk.
					file.delete();
				} catch (Exception ex) {
					logger.logErrorWithStackTrace("extracting", currentDownloadName, params, ex);
				}
			}
		}
		
	}
	
	
	/**
	 * Returns the existing directory or null; it never creates the directory.
	 */
	private File getOrCreateOutputDir(String path) {
		File saveToDir = null;
		if (path == null || path.trim().length() == 0) {
			logger.logErrorOnData("No save to location was supplied", currentDownloadName);
			
			return null;
		}
		saveToDir = new File(path);
		if (!saveToDir.exists()) {
			logger.logErrorOnData("Could not find directory " + saveToDir.getAbsolutePath(), currentDownloadName);
			return null;
		} else if (!saveToDir.isDirectory()) {
			logger.logErrorOnData("File " + saveToDir.getAbsolutePath() + "is not a directory", currentDownloadName);
		
			return null;
		}
			
		return saveToDir;
	}
	
	/**
	 * Each name and value is URL-encoded and pairs are joined with "&", so name "layer" and value
	 * "roads x" give "layer=roads+x"; an empty list gives "".
	 */
	private String createParams(List<Param> xmlParams) {
		StringBuffer resultParams = new StringBuffer();		
		
		for (int i = 0; i < xmlParams.size(); i++) {
			Param param = xmlParams.get(i);			
			if (i > 0) {
				resultParams.append("&");
			}
			resultParams.append(URLEncoder.encode(param.getName(), StandardCharsets.UTF_8) + "="
					+ URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));					
		}
		
		return resultParams.toString();
	}
	
	/**
	 * This sends the initial request to ilis to run the spatial direct queries. This method returns 
	 * the tomcat session id from ilis. 
	 * @param params
	 * 
	 * @return tomcat session id
	 */
	private String sendInitialRequest(String params) throws Exception {
		StringBuffer result = new StringBuffer();
		//connect to ilis
		URL url = new URL(server + "spatialDownload.jsp");
		logger.logMessage("sending params: " + params + authParamsLogged + "\n"
				+ "to servlet: " + url.toExternalForm());
		//send params to ilis
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		// Enabling output makes the connection send the written text as a POST body.
		conn.setDoOutput(true);
		OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
		wr.write(params + authParams);
		wr.flush();
		
		String sessionCookie = null;
		
		// Asking for the response code sends the request and waits for the reply.
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {						
			Properties initialConnectionProps = new Properties();
			// The reply body is read as Java properties with the keys status, error and message.
			initialConnectionProps.load(conn.getInputStream());
			
			String status = initialConnectionProps.getProperty("status");
			String error = initialConnectionProps.getProperty("error");
			String message = initialConnectionProps.getProperty("message");

			if (status == null) {
				logger.logErrorOnData("initial ilis connection did not return a status", currentDownloadName);
				successState = false;
			} else if (status.equals("downloading")) {
				sessionCookie = getTomcatSessionId(conn);									
				if (sessionCookie == null) {
					logger.logErrorOnData("initial ilis connection did not return a tomcat session id", currentDownloadName);
					successState = false;		
				}										
			} else if (status.equals("error")) {
				logger.logErrorOnData("initial ilis connection returned error: " + error, currentDownloadName);
				successState = false;	
			}  else {
				logger.logErrorOnData("initial ilis connection returned unknown status code: " + status, currentDownloadName);	
				successState = false;
			}
			// Any message is logged whatever the status was.
			if (message != null) {
				logger.logMessage("initial ilis connection returned message: \n" + message);
			}
		} else {
			logger.logErrorOnData("initial ilis connection return response code " + 
					conn.getResponseCode() + " : " + conn.getResponseMessage(), currentDownloadName);
			successState = false;
		}
		
		// Null whenever successState was set false here.
		return sessionCookie;
	}
	
	/**
	 * Takes the text from "JSESSIONID" up to the next ";", so "JSESSIONID=ABC123; Path=/" gives
	 * "JSESSIONID=ABC123"; returns null if the header, the name or the semicolon is absent.
	 */
	private String getTomcatSessionId(HttpURLConnection conn) {	
		String setCookieHeader = conn.getHeaderField("Set-Cookie");
		if (setCookieHeader != null) {  			
			int jsessionidIndex = setCookieHeader.indexOf("JSESSIONID");
			if (jsessionidIndex != -1) {
				int endOfjsessionidIndex = setCookieHeader.indexOf(";", jsessionidIndex);
				if (endOfjsessionidIndex != -1) {
					return setCookieHeader.substring(jsessionidIndex, endOfjsessionidIndex);
				}
			}
		}
		return null;	
	}
	
	
	private URL getURLFromIlis(String tomcatSessionId) throws Exception {
		
		int count = 0;
		while (count < MAX_TRIES) {
			count++;						
			
			//poll spatialDownloadReady.jsp with the tomcat session id
			//until it becomes ready
			try { 
			    // The sleep comes before each request, so the first check happens after 10
			    // seconds; an interrupted sleep is only printed and polling continues.
			    Thread.sleep(MILLI_SECONDS_DELAY);
			} catch (InterruptedException intEx) {
				System.out.println("Thread sleep interrupted");
			}
			URL url = new URL(server + "spatialDownloadReady.jsp");
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestProperty("Cookie",tomcatSessionId);						
			Properties spatialDownloadProps = new Properties();
			// For an HTTP error status this throws an IOException, which propagates to the catch
			// in processData.
			spatialDownloadProps.load(conn.getInputStream());
									
			String error = spatialDownloadProps.getProperty("error");
			String status = spatialDownloadProps.getProperty("status");
			String message = spatialDownloadProps.getProperty("message");
			if (message != null) {
				logger.logMessage("Ilis returned message: \n" + message);
			}
						
			if (status == null) {
				logger.logErrorOnData("Ilis connection returned no status", currentDownloadName);				
				successState = false;
				return null;
			} else if (status.equals("error")) {
				logger.logErrorOnData("Ilis connection returned error: " + error, currentDownloadName);				
				successState = false;
				return null;
			} else if (status.equals("ready")){												
				String fileLocation = spatialDownloadProps.getProperty("file-location");
				if (fileLocation != null) {
					return new URL(fileLocation);
				} else {
					logger.logErrorOnData("No file location returned", currentDownloadName);				
					successState = false;
					return null;
				}								
			} else if (!status.equals("downloading")) {				
				logger.logErrorOnData("Ilis connection returned unknown status: " + status, currentDownloadName);				
				successState = false;
				return null;
			}
		}		
		// Reached only after all 720 polls reported "downloading".
		logger.logErrorOnData("Max tries exceeded when attempting to get the URL of the data files", currentDownloadName);		
		successState = false;
		return null;
	}
	
	private void downloadFile(File file, URL remoteFileURL) throws Exception {
																				
		if (!file.exists()) {
			file.createNewFile();
		}
		
		// Opened with append false, so any earlier content of the file is overwritten.
		FileOutputStream fileOut = new FileOutputStream(file.getAbsolutePath(), false);
		URLConnection conn = remoteFileURL.openConnection();									
		BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
		conn.connect();
		byte[] buffer = new byte[1000]; 
		int numRead;
		// Copies in 1000-byte chunks until read returns -1 at the end of the stream.
		while ((numRead = in.read(buffer,0, buffer.length)) != -1) {
			fileOut.write(buffer, 0, numRead);
		}
		in.close();
		fileOut.flush();
		fileOut.close();	
		
		
	}
	
	
	private void extractFile(File archive) throws Exception {
		BufferedOutputStream dest = null;
		BufferedInputStream is = null;
		ZipEntry entry;
		ZipFile zipfile = new ZipFile(archive);		
		Enumeration<? extends ZipEntry> e = zipfile.entries();		
		while(e.hasMoreElements()) {			
			entry = e.nextElement();
			// Entries are extracted relative to the zip's own directory, and resolveEntryFile
			// throws for any entry that would land outside it.
			File entryFile = resolveEntryFile(archive.getParentFile(), entry.getName());
			if (entry.isDirectory()) {
				entryFile.mkdirs();
				continue;
			}
			// Creates parent folders for files whose directory entries are not listed before them
			// in the archive.
			entryFile.getParentFile().mkdirs();
			
			is = new BufferedInputStream
			(zipfile.getInputStream(entry));
			int count;
			byte data[] = new byte[ZIP_EXTRACT_BUFFER];
			
			FileOutputStream fos = new FileOutputStream(entryFile);
			dest = new BufferedOutputStream(fos, ZIP_EXTRACT_BUFFER);
			while ((count = is.read(data, 0, ZIP_EXTRACT_BUFFER)) != -1) {
				dest.write(data, 0, count);
			}
			dest.flush();
			dest.close();
			is.close();
		}
		zipfile.close();
	}
	
	/**
	 * Compares canonical paths with a trailing separator, so an entry like "../x" or a sibling
	 * such as "out2" next to base "out" is rejected with an IOException.
	 */
	private File resolveEntryFile(File baseDir, String entryName) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		File target = new File(baseDir, entryName);
		if (!target.getCanonicalPath().startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target directory: " + entryName);
		}
		return target;
	}
	
	
	/**
	 * Returns the text after the last "/" in the URL path, so "/files/abc.zip" gives "abc.zip"; a
	 * path ending in "/" gives "", and an empty path gives null.
	 */
	private String getFileName(URL url) {	
		String urlPath = url.getPath();
		
		int lastSeperator = urlPath.lastIndexOf("/"); 
		if (lastSeperator != -1) {
			return urlPath.substring(lastSeperator + 1, urlPath.length());
		}
		
		return null;
	}
}
