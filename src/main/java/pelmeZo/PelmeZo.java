package pelmeZo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import calreRo.SpatialDownloadConfig;

/**
 * This is the main class which reads the configuration file and 
 * instantiates the downloader which does most of the work.
 * 
 *  To run: java -jar PelmeZo.jar <config file> [server] [alternate download URL]
 *  
 *  server is to download from a different version of ilis.
 *  
 *  If an alternate download URL is given, the result file is downloaded
 *  from that URL instead of the one returned by ilis.
 */
public class PelmeZo {		
			
	/**
	 * Opened relative to the working directory, so the build stamp shows only when run from the
	 * jar's folder. Otherwise an error line is printed and the run continues.
	 */
	private static final String JAR_NAME = "PelmeZo.jar";
	
	private JAXBContext jc;
	
	private SpatialDownloadConfig config;
	private int errorCount = 0;
	
	/**
	 * Constructor which reads the config file.
	 * 
	 * @param fileLoc : The path of the configuration file to use.
	 * @param server : A different version of ilis to download files from. This is only for
	 * development or testing.
	 */
	PelmeZo(String fileLoc, String server, String alternateDownloadUrl) {
		System.out.println();
		System.out.println(" -- NTLIS Automated Downloader");
		printBuildTimestamp();
		System.out.println();
		String version = checkVersion();
		System.out.println("Running downloader on java version " + version);
		
		File file = new File(fileLoc);
		// A missing or unparsable config, or a Java version below 1.5, exits with status 1.
		// Download errors are only counted and printed and do not change the exit status.
		if (!file.exists()) {
			System.out.println("Could not find config file " + fileLoc);
			System.exit(1);
		}
										
		try {
			readFile(file);
		} catch (Exception ex) {
			System.out.println("An error occurred processing the config file");
			ex.printStackTrace();
			System.exit(1);
		}
		Downloader downloader = new Downloader(config, server);
		if (alternateDownloadUrl != null) {
			downloader.setAlternateDownloadUrl(alternateDownloadUrl);
		}
		downloader.downloadFiles();		
	}
	
	private void printBuildTimestamp() {
		try (JarFile jar = new JarFile( "./" + JAR_NAME)) {
			Manifest manifest = jar.getManifest();
			Attributes attribs = manifest.getMainAttributes();
			String buildTimeStamp = attribs.getValue("Build");
			System.out.println( " -- Build: " + buildTimeStamp );
		} catch (IOException e) {
			System.out.println(" -- Error accessing build timestamp");
		}
	}
	
	private String checkVersion() {
		String javaVersion = System.getProperty("java.runtime.version");
		//major version is the leading run of digits, e.g. "1" in 1.8.0 or "11" in 11.0.2
		int majorVersion = Integer.valueOf(javaVersion.split("[^0-9]")[0]).intValue();
		// For major version 1 the minor is the single character after 1., so 1.8.0_292 gives 8 and
		// passes while 1.4.2 gives 4 and exits. Any major above 1, such as 11, passes.
		if (majorVersion == 1 && 
				 Integer.valueOf(javaVersion.substring(2,3)).intValue() >= 5) {
			return javaVersion;
		} else if (majorVersion > 1) {
			return javaVersion;
		}
		
		System.out.println("PelmeZo requires java version 1.5.x or higher you are using" +
				" java version: " + javaVersion);
		System.exit(1);
		return null;
	}
	
	public static void main(String[] args) {
		if (args.length < 1) {
			System.out.println("Use: pelmeZo <config file>");	
		} else {
			String serverArg = null;
			String alternateDownloadURL = null;
			// Arguments are positional, so an alternate download URL can only be given after a
			// server argument.
			if (args.length >= 2) {
				serverArg = args[1];
			}
			if (args.length >= 3) {
				alternateDownloadURL = args[2];
			}
			
			new PelmeZo(args[0], serverArg, alternateDownloadURL);
		}
	}
	
	
	private void readFile(File configFile) throws Exception {
		// The context is built from the calreRo package, which needs an ObjectFactory or
		// jaxb.index there. A root element that is not a SpatialDownloadConfig fails the cast,
		// which the constructor reports before exiting.
		jc = JAXBContext.newInstance("calreRo");
		Unmarshaller unmarshaller = jc.createUnmarshaller();
		try (FileInputStream in = new FileInputStream(configFile)) {
			config = (SpatialDownloadConfig)unmarshaller.unmarshal(in);
		}
	}
}
