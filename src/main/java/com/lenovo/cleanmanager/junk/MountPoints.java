/*
 * Reads /proc/mounts once, when the class is first used, into two static maps: mount point to
 * device and device to all its mount points. isMountPoint then matches a path exactly against the
 * mount point column.
 */
package com.lenovo.cleanmanager.junk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MountPoints {

	private static HashMap<String, String> mountToDevice = new HashMap<String, String>(
			10);

	private static HashMap<String, List<String>> deviceToMountPoints = new HashMap<String, List<String>>(
			10);

	static {
		BufferedReader bufReader = null;
		try {
			bufReader = new BufferedReader(new InputStreamReader(
					new FileInputStream(new File("/proc/mounts"))));
			String buffer;
			// Each line is split on single spaces: field 0 is the device, field 1 the mount point.
			// A mount point listed twice keeps the last device; if reading fails, the maps hold
			// only lines read so far.
			while ((buffer = bufReader.readLine()) != null) {
				mountToDevice
						.put(buffer.split(" ")[1],
								buffer.split(" ")[0]);
				List<String> val = deviceToMountPoints
						.get(buffer.split(" ")[0]);
				if (val == null) {
					val = new ArrayList<String>(1);
				}
				val.add(buffer
						.split(" ")[1]);
				deviceToMountPoints
						.put(buffer
								.split(" ")[0],
								val);
			}
		} catch (IOException e) {
		} finally {
			FileUtils.closeQuietly(bufReader);
		}
	}

	public static String getDeviceForMountPoint(String mountPoint) {
		return mountPoint == null ? null :
				mountToDevice.containsKey(mountPoint) ? mountToDevice
				.get(mountPoint) :
				null;
	}

	public static boolean isMountPoint(String mountPoint) {
		return getDeviceForMountPoint(mountPoint) != null;
	}

}
