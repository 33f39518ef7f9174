/*
 * Runs the PelmeZo main entry point end to end against a local HTTP server, which runs in a child
 * Java process started once for the class, and checks what PelmeZo prints and the files it
 * extracts. The server process and its address are static state set up before all tests and
 * destroyed after them. Each test builds an XML config with the config and dataset helpers, then
 * run writes it to a temp file and calls main with the server address and, optionally, an
 * alternate base URL.
 */
package pelmeZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs PelmeZo on config files against the ilis stand-in of stubs/IlisServer.java.
 */
class PelmeZoTest {

	@TempDir
	static Path tmp;

	private static Process ilis;
	private static String server;

	@BeforeAll
	static void startIlis() throws Exception {
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// Port 0 lets the server pick a free port, and the results folder is given so the
		// alternate-URL test can read the zips directly as files.
		ilis = new ProcessBuilder(java, "stubs/IlisServer.java", "0", tmp.resolve("results").toString())
				.redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(ilis.getInputStream())).readLine();
		// The server's first line is "IlisServer listening on <base> results in ...", so splitting
		// on spaces puts the base URL at index 3.
		server = line.split(" ")[3];
	}

	@AfterAll
	static void stopIlis() {
		ilis.destroy();
	}

	@Test
	void downloadsAndExtractsEveryDataset() throws Exception {
		Path roads = Files.createDirectories(tmp.resolve("roads"));
		Path parcels = Files.createDirectories(tmp.resolve("parcels"));
		// The "+" in the username checks URL encoding (logged as %2B), and "&amp;" is the XML
		// escape that must reach the server as "&".
		String out = run(config("user+1", "secret", dataset("roads", roads, "layer", "roads")
				+ dataset("parcels", parcels, "layer", "lots &amp; parcels")), server);

		assertTrue(out.contains("----------- 0 errors occurred"), out);
		String roadsResult = resultOf(roads);
		assertTrue(roadsResult.contains("layer=roads\n"));
		assertTrue(roadsResult.contains("username=user+1\n"));
		assertFalse(roadsResult.contains("secret"));
		assertTrue(resultOf(parcels).contains("layer=lots & parcels\n"));
		String log = Files.readString(Path.of("spatialDownload.log"));
		assertTrue(log.contains("&username=user%2B1&password=REDACTED"), log);
		assertFalse(log.contains("secret"));
	}

	@Test
	void downloadsFromTheAlternateUrl() throws Exception {
		Path roads = Files.createDirectories(tmp.resolve("alternate"));
		String alternate = "file:" + tmp.resolve("results");
		// With empty credentials, the result file must hold no username line; the trailing slash
		// forms the download URL alternate + "/" + zip name.
		String out = run(config("", "", dataset("roads", roads, "layer", "roads")), server, alternate + "/");

		assertTrue(out.contains("----------- 0 errors occurred"), out);
		File result = onlyFile(roads);
		// The server names the zip and its .txt entry with the same id, so the zip name can be
		// derived from the extracted file.
		String zipName = result.getName().replace(".txt", ".zip");
		assertTrue(out.contains("Downloading result file: " + alternate + "/" + zipName), out);
		String roadsResult = Files.readString(result.toPath());
		assertTrue(roadsResult.contains("layer=roads\n"));
		assertFalse(roadsResult.contains("username"));
	}

	@Test
	void countsErrorsPerDataset() throws Exception {
		Path missing = tmp.resolve("missing");
		Path noParams = Files.createDirectories(tmp.resolve("noParams"));
		// "lost" points at a folder never created and "empty" sends no param; each counts as one
		// error, which gives the total of 2.
		String out = run(config("user", "secret", dataset("lost", missing, null, null)
				+ dataset("empty", noParams, null, null)), server);

		assertTrue(out.contains("Could not find directory " + missing), out);
		assertTrue(out.contains("initial ilis connection returned error: no query parameters were given"), out);
		assertTrue(out.contains("----------- 2 errors occurred"), out);
		assertEquals(0, noParams.toFile().list().length);
	}

	private static String config(String username, String password, String datasets) {
		return "<spatialDownloadConfig><ilisAuthentication><username>" + username + "</username><password>"
				+ password + "</password></ilisAuthentication>" + datasets + "</spatialDownloadConfig>";
	}

	private static String dataset(String name, Path saveTo, String param, String value) {
		return "<spatialData><name>" + name + "</name><saveTo>" + saveTo + "</saveTo>"
				+ (param == null ? "" : "<param><name>" + param + "</name><value>" + value + "</value></param>")
				+ "</spatialData>";
	}

	private static String run(String config, String... args) throws Exception {
		Path file = Files.createTempFile(tmp, "config", ".xml");
		Files.writeString(file, config);
		// The config path goes first, followed by the given arguments.
		String[] all = new String[args.length + 1];
		all[0] = file.toString();
		System.arraycopy(args, 0, all, 1, args.length);
		// stdout is restored in finally so that a throwing main cannot leave System.out redirected
		// for later tests.
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			PelmeZo.main(all);
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	/** The one file of a saveTo folder: the extracted result in its folder, its zip deleted. */
	private static File onlyFile(Path dir) {
		File[] folders = dir.toFile().listFiles();
		assertEquals(1, folders.length);
		File[] files = folders[0].listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".txt"), files[0].getName());
		return files[0];
	}

	private static String resultOf(Path dir) throws Exception {
		return Files.readString(onlyFile(dir).toPath());
	}
}
