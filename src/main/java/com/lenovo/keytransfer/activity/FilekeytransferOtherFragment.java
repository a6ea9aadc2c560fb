/*
 * Sets the inherited mode field to KEYTRANSFER_MODE_OTHER in the constructor; newInstance ignores
 * its index and returns a new fragment.
 */
package com.lenovo.keytransfer.activity;

import com.lenovo.keytransfer.ScanConstants.KeyTransferMode;

/**
 * The key-transfer page of the other files.
 */
public class FilekeytransferOtherFragment extends FilekeytransferBaseFragment {

	public FilekeytransferOtherFragment() {
		mode = KeyTransferMode.KEYTRANSFER_MODE_OTHER;
	}

	public static FilekeytransferOtherFragment newInstance(long index) {
		return new FilekeytransferOtherFragment();
	}
}
