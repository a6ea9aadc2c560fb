/*
 * Packs every regular file under a directory into one deflated zip archive, then deletes the
 * source directory once zipping succeeds. ZipTask does this on an AsyncTask background thread and
 * reports start, percentage progress and the result path to a ProgressHandler. zipLogs does the
 * same work synchronously on the calling thread, with no progress reports. relativePath builds
 * entry names so that the archive keeps the source directory's own name as its top-level folder.
 * Both paths return the archive path on success and null on failure.
 */
package com.lenovo.feedback.log;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.lenovo.feedback.util.Logger;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogZipper {
	/**
	 * Expects two parameters, the source directory and the destination zip path. With fewer, it
	 * does nothing and the finish message carries null.
	 */
	public static class ZipTask extends AsyncTask<String, Integer, String> {
		private final ProgressHandler handler;
		private final boolean deleteSrcFile;

		public ZipTask(ProgressHandler handler) {
			// The one-argument form deletes the source after a successful zip.
			this(handler, true);
		}

		public ZipTask(ProgressHandler handler, boolean deleteSrcFile) {
			this.handler = handler;
			this.deleteSrcFile = deleteSrcFile;
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			if (params.length >= 2) {
				if (handler != null) {
					// Sent from the background thread; the Handler delivers it on its own looper
					// thread.
					handler.sendEmptyMessage(ProgressHandler.MSG_ZIP_START);
				}
				result = zipFiles(params[0], params[1]);
				// Runs only when zipFiles succeeded.
				if (deleteSrcFile && result != null) {
					deleteRecursively(new File(params[0]));
				}
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (handler != null) {
				Message msg = handler.obtainMessage(ProgressHandler.MSG_ZIP_PROGRESS_UPDATE);
				msg.obj = values[0];
				handler.sendMessage(msg);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (handler != null) {
				Message msg = handler.obtainMessage(ProgressHandler.MSG_ZIP_FINISH);
				msg.obj = result;
				// The finish message is posted 500 ms later; obj holds the archive path, or null
				// on failure.
				handler.sendMessageDelayed(msg, 500);
			}
		}

		private String zipFiles(String srcFilePath, String destFileName) {
			String result = null;
			File srcFile = new File(srcFilePath);
			int bufSize = 1024;
			byte[] buf = new byte[bufSize];
			// The file list is collected before writing, so fileTotal is fixed and an empty
			// directory yields an archive holding only the folder entry, with no division by zero.
			List<File> fileList = listFilesRecursive(srcFile);
			Iterator<File> iter = fileList.iterator();
			ZipOutputStream zos = null;
			InputStream is = null;
			try {
				zos = new ZipOutputStream(new FileOutputStream(destFileName));
				zos.setMethod(ZipOutputStream.DEFLATED);
				zos.setLevel(Deflater.BEST_COMPRESSION);
				// The folder entry, for example "logs/", comes before any file entry.
				zos.putNextEntry(new ZipEntry(srcFile.getName() + File.separator));
				int fileTotal = fileList.size();
				int fileDone = 0;
				int lastProgress = 0;
				while (iter.hasNext()) {
					File f = iter.next();
					ZipEntry ze = new ZipEntry(relativePath(srcFile, f));
					ze.setSize(f.length());
					ze.setTime(f.lastModified());
					zos.putNextEntry(ze);
					is = new BufferedInputStream(new FileInputStream(f));
					int len = 0;
					while ((len = is.read(buf, 0, bufSize)) != -1) {
						zos.write(buf, 0, len);
					}
					is.close();
					is = null;
					fileDone++;
					// Integer division happens before floor. For example, 3 of 7 files gives 300 /
					// 7 = 42.
					int progress = (int) Math.floor(fileDone * 100 / fileTotal);
					// report only steps larger than one percent
					if (progress - lastProgress > 1) {
						lastProgress = progress;
						publishProgress(progress);
					}
				}
				zos.close();
				// zos is set to null only after a clean close. On any exception it stays non-null,
				// and the finally block closes it and deletes the partial archive.
				zos = null;
				result = destFileName;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closes a file stream left open when reading failed partway through a file.
				closeQuietly(is);
				if (zos != null) {
					closeQuietly(zos);
					new File(destFileName).delete();
				}
			}
			return result;
		}
	}

	/**
	 * Depth-first listing in listFiles order. Directories themselves are not added, and an
	 * unreadable or non-directory base gives an empty list.
	 */
	private static List<File> listFilesRecursive(File baseDir) {
		List<File> ret = new ArrayList<File>();
		File[] tmp = baseDir.listFiles();
		if (tmp != null) {
			for (int i = 0; i < tmp.length; i++) {
				if (tmp[i].isFile()) {
					ret.add(tmp[i]);
				}
				if (tmp[i].isDirectory()) {
					ret.addAll(listFilesRecursive(tmp[i]));
				}
			}
		}
		return ret;
	}

	// path of the file below the parent of baseDir, including baseDir's own name
	private static String relativePath(File baseDir, File realFileName) {
		// Example: with baseDir /a/logs and file /a/logs/x/y.txt, the walk builds "y.txt", then
		// "x/y.txt", then stops at logs with "logs/x/y.txt".
		File real = realFileName;
		String ret = real.getName();

		while (true) {
			real = real.getParentFile();
			if (real == null) {
				break;
			}
			if (real.equals(baseDir)) {
				ret = real.getName() + File.separator + ret;
				break;
			}
			ret = real.getName() + File.separator + ret;

		}
		return ret;
	}

	/**
	 * Synchronous variant that sends no progress. Any I/O failure returns null before the deletion
	 * step, so the source is removed only after the archive closed cleanly.
	 */
	public String zipLogs(String logDir, String zipFile) {
		String result = null;
		File srcFile = new File(logDir);
		int bufSize = 1024;
		byte[] buf = new byte[bufSize];
		List<File> fileList = listFilesRecursive(srcFile);
		Iterator<File> iter = fileList.iterator();
		ZipOutputStream zos = null;
		InputStream is = null;
		try {
			zos = new ZipOutputStream(new FileOutputStream(zipFile));
			zos.setMethod(ZipOutputStream.DEFLATED);
			zos.setLevel(Deflater.BEST_COMPRESSION);
			zos.putNextEntry(new ZipEntry(srcFile.getName() + File.separator));
			while (iter.hasNext()) {
				File f = iter.next();
				ZipEntry ze = new ZipEntry(relativePath(srcFile, f));
				ze.setSize(f.length());
				ze.setTime(f.lastModified());
				zos.putNextEntry(ze);
				is = new BufferedInputStream(new FileInputStream(f));
				int len = 0;
				while ((len = is.read(buf, 0, bufSize)) != -1) {
					zos.write(buf, 0, len);
				}
				is.close();
				is = null;
			}
			zos.close();
			zos = null;
			result = zipFile;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(is);
			// On success zos is already null, so this only acts after a failure.
			closeQuietly(zos);
		}
		Logger.log("Logcat", "日志压缩完成！");
		deleteRecursively(new File(logDir));
		Logger.log("Logcat", "日志源文件删除成功！");
		return result;
	}

	/**
	 * Accepts null; a close error is printed, not thrown.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes children before their parent. It stops at the first child that cannot be deleted and
	 * returns false, leaving the rest. A plain file is simply deleted.
	 */
	public static boolean deleteRecursively(File baseDir) {
		if (baseDir.isDirectory()) {
			String[] children = baseDir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursively(new File(baseDir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return baseDir.delete();
	}

	/**
	 * Defines the message codes ZipTask sends. For progress, obj holds an Integer percent; for
	 * finish, it holds the archive path or null.
	 */
	public static class ProgressHandler extends Handler {
		public static final int MSG_ZIP_START = 513; // start zip operation
		public static final int MSG_ZIP_PROGRESS_UPDATE = 514; // update progress
		public static final int MSG_ZIP_FINISH = 515; // finish zip operation
	}
}
