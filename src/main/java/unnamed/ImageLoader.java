package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads PNG images from the JAR and keeps them in a cache by name.
 */
public final class ImageLoader {

	/** Loaded images by resource name */
	private static final Hashtable cache = new Hashtable();

	private ImageLoader() {
	}

	/**
	 * Returns the image of resource "/"+name, loading it on first use.
	 *
	 * @return the image, or null if the name is null or the resource is missing.
	 */
	public static Image loadImage(String name) {
		if (name == null) {
			return null;
		}
		Image image = (Image) cache.get(name);
		if (image == null) {
			try {
				image = Image.createImage("/" + name);
			} catch (Exception e) {
				return null;
			}
			cache.put(name, image);
		}
		return image;
	}

	/** Drops the image from the cache; holders may still draw it. */
	public static void unload(Object image) {
		if (image == null) {
			return;
		}
		for (Enumeration e = cache.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			if (cache.get(key) == image) {
				cache.remove(key);
				return;
			}
		}
	}
}
