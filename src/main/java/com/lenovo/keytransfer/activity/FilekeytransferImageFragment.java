/*
 * Sets the inherited mode field to KEYTRANSFER_MODE_IMAGE in the constructor; newInstance ignores
 * its index and returns a new fragment.
 */
package com.lenovo.keytransfer.activity;

import com.lenovo.keytransfer.ScanConstants.KeyTransferMode;

/**
 * The key-transfer page of the image files.
 */
public class FilekeytransferImageFragment extends FilekeytransferBaseFragment {

	public FilekeytransferImageFragment() {
		mode = KeyTransferMode.KEYTRANSFER_MODE_IMAGE;
	}

	public static FilekeytransferImageFragment newInstance(long index) {
		return new FilekeytransferImageFragment();
	}
}
