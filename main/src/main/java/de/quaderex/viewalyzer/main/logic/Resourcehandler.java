package de.quaderex.viewalyzer.main.logic;

import java.net.URL;

/**
 * Finds resources on the class path of the given class loader.
 */
public class Resourcehandler {

	private ClassLoader classLoader;

	/**
	 * @param classLoader class loader to search first
	 */
	public Resourcehandler(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * Returns the URL of a class path resource.
	 *
	 * @param resource path of the resource
	 * @return the URL of the resource
	 * @throws Exception if the resource does not exist
	 */
	public URL getResource(String resource) throws Exception {
		// The given loader is tried first and may be null. The thread's context loader is the
		// fallback.
		URL url = classLoader != null ? classLoader.getResource(resource) : null;
		if (url == null) {
			url = Thread.currentThread().getContextClassLoader().getResource(resource);
		}
		if (url == null) {
			throw new Exception("Resource not found: " + resource);
		}
		return url;
	}
}
