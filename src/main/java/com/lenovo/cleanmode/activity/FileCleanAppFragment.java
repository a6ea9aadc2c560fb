package com.lenovo.cleanmode.activity;

import com.lenovo.cleanmode.FileCleaner;

/**
 * The app-cache page of clean mode (CLEAN_MODE_APP). The main activity shows two pages, so this
 * one is built only when a third page is asked for.
 */
public class FileCleanAppFragment extends FileCleanBaseFragment {

	public FileCleanAppFragment() {
		callback = FileCleaner.CleanMode.CLEAN_MODE_APP;
	}

	public static FileCleanAppFragment newInstance(long index) {
		return new FileCleanAppFragment();
	}

	@Override
	public boolean canClean() {
		return false;
	}
}
