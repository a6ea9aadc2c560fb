package com.lenovo.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Abstract file handle: subclasses supply listing, rename, create, delete, read, write and
 * attribute queries. An instance is built from a path, or by wrapping an input or output stream in
 * a buffered stream.
 */
public abstract class FileHandle{
	
	protected String filePath;
	protected OutputStream outputStream = null;
	protected BufferedOutputStream bufferedOutput = null;
	protected InputStream inputStream = null;
	protected BufferedInputStream bufferedInput = null;
	
	public FileHandle(String filePath){
		super();

		this.filePath = filePath;
	}
	
	public FileHandle(InputStream inputStream){
		super();
		this.inputStream = inputStream;
		bufferedInput = new BufferedInputStream(this.inputStream);
	}
	
	public FileHandle(OutputStream outputStream){
		super();
		this.outputStream = outputStream;
		bufferedOutput = new BufferedOutputStream(this.outputStream);
	}
	
	public abstract List<FileInfo> listFiles(boolean fileOnly);
	public abstract boolean renameTo(String path);
	public abstract boolean makeDirectory();
	public abstract boolean delete();
	public abstract boolean close();
	public abstract boolean write(byte[] b, int offset, int len);
	public abstract int read(byte[] b);
	
	public abstract String getParent();
	public abstract String getName();
	public abstract long length();
	public abstract long lastModified();
	public abstract boolean exists();
	public abstract boolean isFile();
	public abstract boolean isDirectory();
	
	/**
	 * One directory entry returned by listDirectory. It is a non-static inner class, so each
	 * instance belongs to an enclosing FileHandle.
	 */
	public final class FileInfo {
		public String path;
		public String name;
		public boolean isDir;
		public boolean hidden;
		public long modified;
		public long size;
	}
	
}
