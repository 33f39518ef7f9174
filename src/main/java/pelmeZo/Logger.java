package pelmeZo;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Class responsible for logging to spatialDownload.log and standard out.
 *
 */
public class Logger {
	/**
	 * Relative to the working directory, and truncated at the start of each run.
	 */
	private static final String LOG_FILE_NAME = "spatialDownload.log";
	private BufferedWriter out;
	/**
	 * Each error method adds exactly one; logMessage does not count.
	 */
	private int numErrors = 0;
	
	/**
	 * Opens the log file
	 * 
	 * @return True if it opens the log file successfully otherwise false.
	 */
	public boolean init() {					
		try {
			out = new BufferedWriter(new FileWriter(LOG_FILE_NAME, false));
			out.newLine();
			out.write("----Running downloader on " + new Date() + 
					" with java version: " + System.getProperty("java.runtime.version"));
			out.newLine();
			return true;
		} catch (Exception ex) {
			System.out.println("Could not open or create error log file " + LOG_FILE_NAME);		
			return false;		
		} 					
	}
	
	/**
	 * Close the log file
	 */
	public void close() {
		if (out != null) {
			try {
				out.flush();
				out.close();				
			} catch (Exception e) {				
			}
		}
	}
	
	/**
	 * Logs the message to standard out and the log file
	 * @param message
	 */
	public void logMessage(String message) {
		System.out.println(message);
		logToFile(message);
	}
	
	/**
	 * Logs an error that occurred when downloading a file
	 * @param message
	 * @param name
	 */
	public void logErrorOnData(String message, String name) {
		logToFile(" An error occurred downloading " + name);
		logToFile("   " + message);
		System.out.println(" An error occurred downloading " + name);
		System.out.println("   " + message);
		numErrors++;
	}
	
	/**
	 * Logs an error with stack trace.
	 * @param action
	 * @param name
	 * @param params 
	 * @param ex
	 */
	public void logErrorWithStackTrace(String action, String name,  String params, Exception ex) {
		// Params go to the file only, not to standard out.
		logToFile("An error occurred " + action + " " + name);
		System.out.println("An error occurred " + action + " " + name);
		if (params != null) {
			logToFile("Params sent to server:");
			logToFile(params);			
		}
		logStackTrace(ex);				
		ex.printStackTrace();
		numErrors++;
	}
	
	/**
	 * Logs an error that occurred when running
	 * @param error
	 */
	public void logError(String error) {
		logToFile(error);
		System.out.println(error);
		numErrors++;
	}
	
	/**
	 * 
	 * @return Number of errors logged.
	 */
	public int getNumErrors() {
		return numErrors;
	}
	
	/**
	 * Write failures are ignored and an unopened log is skipped, so logging never stops a
	 * download.
	 */
	private void logToFile(String message) {
		if (out != null) {			
			try {		
				out.write(message);	
				out.newLine();
			} catch (Exception e) {			
			}			
		}
	}
	
	private void logStackTrace(Exception ex) {
		if (out != null) {
			// Not closed here, since closing it would also close the log writer.
			PrintWriter pWriter = new PrintWriter(out, true);
			ex.printStackTrace(pWriter);
		}
	}
}
