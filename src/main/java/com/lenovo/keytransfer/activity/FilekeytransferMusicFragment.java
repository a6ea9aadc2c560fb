/*
 * Sets the inherited mode field to KEYTRANSFER_MODE_MUSIC in the constructor; newInstance ignores
 * its index and returns a new fragment.
 */
package com.lenovo.keytransfer.activity;

import com.lenovo.keytransfer.ScanConstants.KeyTransferMode;

/**
 * The key-transfer page of the music files.
 */
public class FilekeytransferMusicFragment extends FilekeytransferBaseFragment {

	public FilekeytransferMusicFragment() {
		mode = KeyTransferMode.KEYTRANSFER_MODE_MUSIC;
	}

	public static FilekeytransferMusicFragment newInstance(long index) {
		return new FilekeytransferMusicFragment();
	}
}
