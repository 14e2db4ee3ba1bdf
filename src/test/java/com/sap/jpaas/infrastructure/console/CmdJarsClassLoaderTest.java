/*
 * Tests CmdJarsClassLoader by building jars under a temporary base location and checking three
 * results: the URLs the loader searches, the java.class.path it publishes, and the
 * neo.process.name it leaves set. One test starts a child JVM with the loader installed as the
 * system class loader and reads the lines Main prints. System properties are cloned before each
 * test and restored after it, because both the tests and the loader change them.
 */
package com.sap.jpaas.infrastructure.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CmdJarsClassLoaderTest {

	/** Started from a command jar only; prints what the three jobs set up. */
	public static class Main {
		/**
		 * Prints exactly three lines in a fixed order, and the first test reads them back by index
		 * 0, 1 and 2.
		 */
		public static void main(String[] args) {
			System.out.println(Main.class.getClassLoader());
			System.out.println(System.getProperty("java.class.path"));
			System.out.println(System.getProperty("neo.process.name"));
		}
	}

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * JUnit creates a new instance for each test, so this copy holds the properties as they were
	 * before setBaseLocation ran.
	 */
	private final Properties saved = (Properties) System.getProperties().clone();

	@Before
	public void setBaseLocation() {
		// This keeps every expected lib/cmd directory inside the temporary folder.
		System.setProperty("neo.base.location", temp.getRoot().getPath());
	}

	@After
	public void restoreProperties() {
		System.setProperties(saved);
	}

	@Test
	public void startsMainFromCommandJarAsSystemClassLoader() throws Exception {
		File base = temp.getRoot();
		String mainEntry = Main.class.getName().replace('.', '/') + ".class";
		// Main's class file is copied into a jar two levels below lib/cmd, so the child can reach
		// it through a nested jar.
		File jar = jar(new File(base, "lib/cmd/sub/main.jar"), mainEntry);
		String classes = new File(CmdJarsClassLoader.class.getProtectionDomain().getCodeSource()
				.getLocation().toURI()).getPath();
		// The command name contains a space, and the test expects it to become an underscore in
		// the process name.
		Process process = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.system.class.loader=" + CmdJarsClassLoader.class.getName(),
				"-Dneo.base.location=" + base, "-Dneo.command.name=my cmd", "-cp", classes,
				Main.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The \A delimiter reads all of stdout as one token, and \R splits it on any line break,
		// including \r\n.
		String[] out = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next()
				.split("\\R");
		// The child's output is passed as the message, so a failing exit code shows what the child
		// printed.
		assertEquals(Arrays.toString(out), 0, process.waitFor());
		assertTrue(out[0], out[0].startsWith(CmdJarsClassLoader.class.getName() + "@"));
		assertEquals(String.join(File.pathSeparator, classes, new File(base, "lib/cmd").getPath(),
				jar.getPath()), out[1]);
		assertTrue(out[2], out[2].matches("my_cmd_\\d+"));
	}

	@Test
	public void ordersEntriesSkipsNonJarsAndDuplicatesAndKeepsProcessName() throws Exception {
		File cmd = new File(temp.getRoot(), "lib/cmd");
		File onClassPath = jar(new File(cmd, "a.jar"), null);
		File shallow = jar(new File(cmd, "c.jar"), null);
		File deep = jar(new File(cmd, "a/b.jar"), null);
		// fake.jar holds a single byte, notes.txt has no .jar suffix, and x.jar is a directory.
		// None of them appear in the expected list.
		Files.write(new File(cmd, "fake.jar").toPath(), new byte[] {1});
		Files.write(new File(cmd, "notes.txt").toPath(), new byte[] {1});
		assertTrue(new File(cmd, "x.jar").mkdir());
		System.setProperty("java.class.path", "orig" + File.pathSeparator + onClassPath);
		System.setProperty("neo.process.name", "deploy app_123");

		// The expected order is the original entries first, with a.jar listed once, then the cmd
		// directory, then c.jar before the nested a/b.jar.
		assertSearches(new CmdJarsClassLoader(null), "orig", onClassPath.getPath(), cmd.getPath(),
				shallow.getPath(), deep.getPath());
		// An existing name keeps its digits. Only the space becomes an underscore.
		assertEquals("deploy_app_123", System.getProperty("neo.process.name"));
	}

	@Test
	public void missingCmdDirKeepsOriginalEntriesAndNamesRunAfterVm() throws Exception {
		System.clearProperty("neo.command.name");
		System.clearProperty("neo.process.name");
		System.setProperty("java.class.path", "orig");
		File cmd = new File(temp.getRoot(), "lib/cmd");

		// The cmd directory is still expected to be appended even though it does not exist.
		assertSearches(new CmdJarsClassLoader(null), "orig", cmd.getPath());
		// Any character other than a letter, digit, dot or hyphen becomes an underscore, and the
		// name ends with an underscore and digits.
		String vm = System.getProperty("java.vm.name").replaceAll("[^a-zA-Z0-9.-]", "_");
		assertTrue(System.getProperty("neo.process.name").matches(vm + "_\\d+"));
	}

	/** Checks both the loader's search order and the published java.class.path. */
	private void assertSearches(CmdJarsClassLoader loader, String... paths) throws Exception {
		List<URL> urls = new ArrayList<URL>();
		for (String path : paths) {
			urls.add(new File(path).toURI().toURL());
		}
		assertEquals(urls, Arrays.asList(loader.getURLs()));
		assertEquals(String.join(File.pathSeparator, paths), System.getProperty("java.class.path"));
		loader.close();
	}

	private File jar(File file, String classEntry) throws Exception {
		file.getParentFile().mkdirs();
		// When classEntry is null, the jar holds only the manifest. Paths.get on the resource URI
		// needs the class to come from a file: URL.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), new Manifest())) {
			if (classEntry != null) {
				out.putNextEntry(new JarEntry(classEntry));
				out.write(Files.readAllBytes(
						Paths.get(getClass().getClassLoader().getResource(classEntry).toURI())));
			}
		}
		return file;
	}
}
