/*
 * Locates storage roots: the primary external and data directories from Environment, and a
 * removable mount point found by parsing /proc/mounts. The three StorageLocation constants are
 * built once, when the enum is initialised, so the removable root reflects the mounts at that
 * moment. isSdcardAvailable then tests those stored directories.
 */
package com.lenovo.cleanmanager;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class StorageUtils {
	
    public static enum StorageLocation {
        EXTERNAL_STORAGE(Environment.getExternalStorageDirectory(), true),
        DATA_STORAGE(Environment.getDataDirectory(), true), 
        /**
         * findRemovableMountPoint runs twice here: once for the directory and once inside
         * hasRemovableStorage.
         */
        EXTERNAL_MOVEABLE_STORAGE(findRemovableMountPoint(), hasRemovableStorage());
        
        private File directory = null;
        private boolean mounted = false;
        
        private StorageLocation(File dir, boolean mounted) {
            this.directory = dir;
            this.mounted = mounted;
        }
        
        public File getDirectory() {
            return this.directory;
        }

		
    }

	/**
	 * Each line of /proc/mounts is split on spaces into device, mount point and further fields, so
	 * /dev/sdb1 /mnt/usb vfat rw 0 0 gives the mount point /mnt/usb. Only /dev lines without
	 * /asec, mmcblk or loop are kept, and the external, root, data, /cache, /persist and /preload
	 * mount points are dropped. With several candidates, the first one not under the primary
	 * external path is chosen; a single candidate is taken as is. An exception while reading
	 * returns null.
	 */
	private static File findRemovableMountPoint() {
		File extStore = null;
		BufferedReader br = null;
		ArrayList<MountEntry> moveableDevices = null;

		try {
			br = new BufferedReader(new InputStreamReader(
					new FileInputStream(new File("/proc/mounts"))));
			String buffer;
			moveableDevices = new ArrayList<MountEntry>(3);
			final String exStorage = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			final String rootStorage = Environment.getRootDirectory()
					.getAbsolutePath();
			final String dataStorage = Environment.getDataDirectory()
					.getAbsolutePath();
			while ((buffer = br.readLine()) != null) {
				if (buffer.startsWith("/dev") && !buffer.contains("/asec")
						&& !buffer.contains("mmcblk")
						&& !buffer.contains("loop")) {
					final String[] splits = buffer.split(" ");

					if (!splits[1].equals(exStorage)
							&& !splits[1].equals(rootStorage)
							&& !splits[1].equals(dataStorage)
							&& !splits[1].equals("/cache")
							&& !splits[1].equals("/persist")
							&& !splits[1].equals("/preload")) {
						moveableDevices
								.add(new MountEntry(splits[0], splits[1]));
					}
				}
			}

			if (!moveableDevices.isEmpty()) {
				if (moveableDevices.size() > 1) {
					for (final MountEntry dev : moveableDevices) {
						if (dev.mountPoint.startsWith(exStorage))
							continue;
						extStore = new File(dev.mountPoint);
						break;
					}
				} else {
					extStore = new File(moveableDevices.get(0).mountPoint);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
			}
		}

		return extStore;
	}
	
	 /**
     * Checks whether a removable mount point was found in /proc/mounts
     */
    private static boolean hasRemovableStorage() {
        File moveableStorage = findRemovableMountPoint();
        if (moveableStorage == null) {
            return false;
        } else {
            return true;
        }
    }

	/**
	 * Prefers the primary external directory and falls back to the removable one. Each counts only
	 * when it is non-null and not rejected by FileUtils.shouldSkip.
	 */
	public static boolean isSdcardAvailable() {
		File rootSdcardFile = StorageLocation.EXTERNAL_STORAGE.getDirectory();
		File rootSdcardFile_M = StorageLocation.EXTERNAL_MOVEABLE_STORAGE
				.getDirectory();
		if (rootSdcardFile != null
				&& !com.lenovo.cleanmanager.junk.FileUtils.shouldSkip(rootSdcardFile)) {
			return true;
		} else if (rootSdcardFile_M != null
				&& !com.lenovo.cleanmanager.junk.FileUtils
						.shouldSkip(rootSdcardFile_M)) {
			return true;
		} else {
			return false;
		}
	}

	private static class MountEntry {
		public MountEntry(String device, String mountPoint) {
			this.device = device;
			this.mountPoint = mountPoint;
		}

		final String device;
		final String mountPoint;
	}
}
