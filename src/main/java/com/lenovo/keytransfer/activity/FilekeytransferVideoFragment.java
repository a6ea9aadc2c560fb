/*
 * Sets the inherited mode field to KEYTRANSFER_MODE_VIDEO in the constructor; newInstance ignores
 * its index and returns a new fragment.
 */
package com.lenovo.keytransfer.activity;

import com.lenovo.keytransfer.ScanConstants.KeyTransferMode;

/**
 * The key-transfer page of the video files.
 */
public class FilekeytransferVideoFragment extends FilekeytransferBaseFragment {

	public FilekeytransferVideoFragment() {
		mode = KeyTransferMode.KEYTRANSFER_MODE_VIDEO;
	}

	public static FilekeytransferVideoFragment newInstance(long index) {
		return new FilekeytransferVideoFragment();
	}
}
