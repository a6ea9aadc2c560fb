package com.lenovo.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File-backed handle for local paths. Only the path constructor sets file, and FileRouter builds
 * native handles that way.
 */
public class NativeFile extends FileHandle {
	private File file;
	
	public NativeFile(String fileName) {
		super(fileName);
		file = new File(filePath);
	}
	public NativeFile(OutputStream output) {
		super(output);
	}
	
	public NativeFile(InputStream input) {
		super(input);
	}
	
	@Override
	public List<FileInfo> listFiles(boolean isSdcardPath) {
		List<FileInfo> fileList = new ArrayList<FileInfo>();
		File[] files = file.listFiles();
		// listFiles() returns null for a non-directory or an unreadable one, so that case yields
		// an empty list rather than null.
		int len = files != null ? files.length : 0;
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				FileInfo fileListItem = new FileInfo();
				fileListItem.path = files[i].getAbsolutePath();
				fileListItem.name = files[i].getName();
				fileListItem.isDir = files[i].isDirectory();
				fileListItem.hidden = files[i].isHidden();
				fileListItem.modified = files[i].lastModified();
				fileListItem.size = files[i].length();
				fileList.add(fileListItem);
			}
		}
		return fileList;
	}

	@Override
	public boolean delete() {
		// Deletes the file or empty directory at this path and returns false when nothing was
		// deleted.
		return file.delete();
	}

	@Override
	public boolean renameTo(String newPathName) {
		File newFile = new File(newPathName);
		// Moves this path to newPathName and returns false if the move fails.
		return file.renameTo(newFile);
	}

	@Override
	public boolean makeDirectory() {
		// Creates only this directory, not missing parents, and returns false if it already
		// exists.
		return file.mkdir();
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String getParent() {
		// Returns null for a path with no parent component.
		return file.getParent();
	}

	@Override
	public boolean isDirectory() {
		return file.isDirectory();
	}

	@Override
	public boolean isFile() {
		return file.isFile();
	}
	
	@Override
	public boolean exists() {
		return file.exists();
	}

	@Override
	public long lastModified() {
		// Returns the last-modified time in milliseconds, or 0 if the file does not exist.
		return file.lastModified();
	}

	@Override
	public long length() {
		long filesize=0;
		try {
			// Returns the length in bytes, or 0 if the file does not exist.
			filesize= file.length();
		} catch (Exception e) {
		}
		return filesize;
	}
	
	@Override
	public int read(byte[] buffer) {
		int readByte = 0;
		try {
			if (inputStream == null) {
				// The stream opens on the first read. Later reads continue from the same position
				// until close() closes it.
				inputStream = new FileInputStream(file);
				bufferedInput = new BufferedInputStream(inputStream);
			}
			readByte = bufferedInput.read(buffer);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns -1 at end of file and 0 when opening or reading failed.
		return readByte;
	}

	@Override
	public boolean write(byte[] buffer, int offset, int length) {
		boolean ret = false;
		try {
			if (outputStream == null) {
				// The first write truncates an existing file because the stream is not opened in
				// append mode. Bytes stay in the buffer until flushStream() or close().
				outputStream = new FileOutputStream(file);
				bufferedOutput = new BufferedOutputStream(outputStream);
			}
			bufferedOutput.write(buffer, offset, length);
			ret = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public void flushStream() {
		try {
			bufferedOutput.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean close() {
		// Closes both streams and resets them to null, so the next read starts at the beginning
		// and the next write truncates again. Returns false when closing failed, for example when
		// the buffered bytes could not be written out.
		try {
			if (bufferedInput != null) {
				bufferedInput.close();
				inputStream = null;
				bufferedInput = null;
			}
			if (bufferedOutput != null) {
				bufferedOutput.close();
				outputStream = null;
				bufferedOutput = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}	
}
