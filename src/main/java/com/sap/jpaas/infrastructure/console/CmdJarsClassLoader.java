package com.sap.jpaas.infrastructure.console;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

/**
 * Extended URLClassLoader...
 * 
 * 
 */
public class CmdJarsClassLoader extends URLClassLoader {

	private static final String JAVA_VM_NAME = "java.vm.name";

	public static final String NEO_PROCESS_NAME = "neo.process.name";

	public static final String NEO_BASE_LOCATION = "neo.base.location";
	
	public static final String JAVA_CLASS_PATH = "java.class.path";
	
	public static final String NEO_COMMAND_NAME = "neo.command.name";

	/**
	 * Can be installed as the system class loader, e.g. with:
	 * 
	 * -Djava.system.class.loader=com.sap.jpaas.infrastructure.console
	 * .CmdJarsClassLoader
	 * 
	 * @param parent
	 */
	public CmdJarsClassLoader(ClassLoader parent) {

		// Starts empty; the original class path, then lib/cmd, then its jars, are added below in
		// that order.
		super(new URL[0], parent);
		String jarsDirPath = System.getProperty(NEO_BASE_LOCATION)
				+ File.separator + "lib" + File.separator + "cmd";
		String classPath = System.getProperty(JAVA_CLASS_PATH);
		// now let's add it explicitly in side a list that will be used later on
		// for registering it again as a proper class path;
		List<String> classPathEntries = new ArrayList<String>(
                parseClassPath(classPath));
		classPathEntries.add(jarsDirPath);
		File jarsDir = new File(jarsDirPath);
		// recursively collect all jars from the cmd lib and subfolders;
		addJars(classPathEntries, jarsDir);

		for (String classPathEntry : classPathEntries) {
			try {
                super.addURL(new File(classPathEntry).toURI().toURL());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// register the comprehensive classpath again
		String newClassPath = constructClassPath(classPathEntries);

        // Rewritten so that readers of java.class.path see the same entries this loader searches.
        System.setProperty(JAVA_CLASS_PATH, newClassPath);
        initializeProcessName();

    }

    private void initializeProcessName() {
        String jvmName = System.getProperty(JAVA_VM_NAME);
        String commandName = System.getProperty(NEO_COMMAND_NAME, jvmName);
        String logFileSuffix = commandName + "_" + System.currentTimeMillis();
        // An existing neo.process.name is kept but still sanitized; any character outside letters,
        // digits, dot and dash becomes "_", so "deploy app_123" yields "deploy_app_123".
        String propertyValue = System.getProperty(NEO_PROCESS_NAME, logFileSuffix).replaceAll("[^a-zA-Z0-9.-]", "_");
        System.setProperty(NEO_PROCESS_NAME, propertyValue);
    }

    /**
     * 
     * @param classPath
     * @return parsed classpath entries, not null.
     */
    private static List<String> parseClassPath(final String classPath) {

        if (classPath != null) {
            // Fixed-size list, so the caller copies it before appending.
            return Arrays.asList(classPath.split(File.pathSeparator));
        }
        return Collections.emptyList();
    }

	/**
	 * 
	 * @param classPathEntries
	 * @return the entries joined with the path separator
	 */
	private static String constructClassPath(
			final List<String> classPathEntries) {

		StringBuilder result = new StringBuilder();
		for (String classPathEntry : classPathEntries) {
			if (result.length() > 0) {
				result.append(File.pathSeparatorChar);
			}
			result.append(classPathEntry);
		}
		return result.toString();
	}

	/**
	 * 
	 * @param classPathEntries
	 * @param dir
	 */
	private static void addJars(final List<String> classPathEntries,
			final File dir) {

		final File[] files = dir.listFiles();
		// Null when the directory is missing or unreadable; nothing is then added.
		if (files == null) {
            return;
        }

        // All jars of a directory are added before descending into its subfolders, so shallower
        // jars come earlier in lookup order.
        for (File jar : files) {
			if (isJarFile(jar)) {
				String jarAbsPath = jar.getAbsolutePath();
                // Skips jars already listed, such as those on the original class path, but only on
                // an exact absolute-path string match.
                if (!classPathEntries.contains(jarAbsPath)) {
                    classPathEntries.add(jarAbsPath);
                }
			}
		}

		// recursively call the method for sub folders;
        for (File subDir : files) {
			if (subDir.isDirectory()) {
                addJars(classPathEntries, subDir);
            }
		}
	}

	/**
	 * Check if a file is a jar file.
	 * 
	 * @param file
	 *            a file to be examined, not null.
	 * @return true if specified file is a jar file.
	 */
	private static boolean isJarFile(final File file) {
		// first condition is that the file should be a regular file
        if (!file.isFile()) {
            return false;
        }

        // second condition is that it has to end with .jar
        String path = file.getAbsolutePath();
        if (path.length() < 4) {
            return false;
        }

        if (!path.substring(path.length() - 4).equalsIgnoreCase(".jar")) {
            return false;
        }

        // last condition is that it is loadable by JarFile
        try {
            // Opening the file rejects files that merely end in .jar; any failure counts as not a
            // jar.
            JarFile jarFile = new JarFile(file);
            jarFile.close();
            return true;
		} catch (Exception e) {
			return false;
		}
	}
}
