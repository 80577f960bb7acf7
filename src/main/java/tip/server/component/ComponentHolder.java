/*
 * Loads one configured component into its own class loader and keeps the resulting object together
 * with its configuration. init splits the lib string on colons. Entries ending in .jar are added
 * if they are readable, entries ending in / add every jar or zip file inside that folder, and the
 * first other entry names the class to instantiate. It then builds a URLClassLoader over those
 * files and creates that class with its no-argument constructor. The object is kept only if it is
 * an AbstractComponent, and the loader is closed on failure.
 */
package tip.server.component;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import tip.server.configuration.ComponentInfo;
import tip.util.log.Log;
import tip.util.log.Logger;

public class ComponentHolder {

	private static final Logger logger = Log.getLogger(ComponentHolder.class
			.getName());

	AbstractComponent component;
	ComponentInfo componentInfo;
	ClassLoader classLoader;

	public AbstractComponent getComponent() {
		return component;
	}

	public void setComponent(AbstractComponent component) {
		this.component = component;
	}

	public ComponentInfo getComponentInfo() {
		return componentInfo;
	}

	public void setComponentInfo(ComponentInfo componentInfo) {
		this.componentInfo = componentInfo;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public boolean init(ComponentInfo info) {
		this.componentInfo = info;
		String lib = info.getLib();
		boolean mainClassLoad = false;
		String mainClass = null;
		List<URL> urls = new ArrayList<URL>();
		// Example: "lib/a.jar:plugins/:com.x.Main" yields a.jar, the archives in plugins, and main
		// class com.x.Main; a second plain entry ends the scan, and later entries are ignored.
		for (String classpath : lib.split(":")) {
			logger.debug("classpath: " + classpath);
			if (classpath.endsWith(".jar")) {
				File file = new File(classpath);
				// Missing or unreadable jar paths are skipped without a log message.
				if (file.exists() && file.canRead()) {
					try {
						urls.add(new URL("file", null, file.getAbsolutePath()));
					} catch (MalformedURLException e) {
						logger.warn("malformedURL" + classpath, e);
					}
				}
			} else if (classpath.endsWith("/")) { // lib folder
				File libRoot = new File(classpath);
				// Only warns; listFiles then returns null for a missing folder, and the null check
				// below skips it.
				if (!libRoot.exists() || !libRoot.isDirectory()) {
					logger.warn("no sucn lib folder" + classpath);
				}

				File[] libs = libRoot.listFiles(new FileFilter() {

					public boolean accept(File dir) {
						String name = dir.getName().toLowerCase();
						// The match is case-insensitive and by suffix only, so any name ending in
						// jar or zip is taken.
						if (name.endsWith("jar") || name.endsWith("zip")) {
							return true;
						} else {
							return false;
						}
					}
				});
				if (libs == null) {
					continue;
				}
				for (int j = 0; j < libs.length; j++) {
					try {
						urls.add(new URL("file", null, libs[j]
								.getAbsolutePath()));
					} catch (MalformedURLException e) {
						logger.warn(
								"malformedURL" + libs[j].getName(), e);
					}
				}

			} else if (!mainClassLoad) {
				mainClass = classpath;
				mainClassLoad = true;
			} else {
				break;
			}
		}
		if (!mainClassLoad) {
			logger.warn("no entry class");
			return false;
		}

		if (urls.size() > 0) {
			logger.debug("calculated resouces: ");
			for (URL url : urls) {
				logger.debug(url.toString());
			}
		}
		logger.debug("MainClass: " + mainClass);

		// new class loader
		URL[] resource = new URL[urls.size()];
		urls.toArray(resource);
		// The parent is the calling thread's context loader, so classes not found in these
		// archives resolve through it.
		this.classLoader = new URLClassLoader(resource, Thread.currentThread()
				.getContextClassLoader());

		// init the main class
		Object obj = null;
		try {
			Class<?> clazz = this.classLoader.loadClass(mainClass);
			// Each caught failure is printed and leaves obj null, which the check below turns into
			// a false return.
			obj = clazz.newInstance();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}

		if (obj == null) {
			// Closing the loader releases the opened archives, and the caller then does not
			// register the component.
			closeClassLoader();
			return false;
		}

		if (!(obj instanceof AbstractComponent)) {
			Log.warn("ERROR: mainClass is not an AbstractComponent !!!!!");
			closeClassLoader();
			return false;
		}
		// Stored only after the type check, so component is never left holding an object of the
		// wrong type.
		this.component = (AbstractComponent) obj;

		return true;
	}

	/** Releases the jar files of a component that failed to load. */
	private void closeClassLoader() {
		try {
			((URLClassLoader) this.classLoader).close();
		} catch (IOException e) {
			logger.warn(e);
		}
	}

}
