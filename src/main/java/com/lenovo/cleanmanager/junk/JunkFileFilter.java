package com.lenovo.cleanmanager.junk;

import java.io.File;

/**
 * Junk file based filter class interface
 */
public interface JunkFileFilter {
	/**
	 * Give classification for the given file {@link File}.
	 * 
	 * @param f
	 *            file to be classified
	 * @return classification result
	 */
	public int classify(File f);
}
