/*
 * onCreate builds the screen and runs startServer on a background thread. That thread creates the
 * listener and the anonymous user, starts the server, and posts the address or the failure text to
 * the UI thread. onDestroy and the starter share the server and closed fields under the activity's
 * lock. So a screen closed before the server is ready never starts it, and a started server is
 * stopped once.
 */
package com.lenovo.swiftp;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.StorageUtils;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.util.Collections;
import java.util.Locale;

/**
 * The FTP tool, on Apache FtpServer: while this screen is open it serves the internal storage root
 * to anonymous FTP clients and shows the ftp:// address; closing the screen stops the server.
 * The port is the default preferences' "ftp_port" (2121 when unset, 0 for any free port); the
 * address shown is the Wi-Fi address, or this machine's (127.0.0.1) without Wi-Fi.
 */
public class FTPActivity extends Activity {
	public static final String PREF_PORT = "ftp_port";
	public static final int DEFAULT_PORT = 2121;

	private FtpServer server = null;
	/**
	 * Set by onDestroy; the starter checks it under the same lock before starting.
	 */
	private boolean closed = false;
	private TextView statusView;
	private TextView addressView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ftp_activity);
		StorageUtils.setupActionBar(this, null, false);
		((TextView) findViewById(R.id.title)).setText(R.string.ftp_title);
		statusView = (TextView) findViewById(R.id.ftp_status);
		addressView = (TextView) findViewById(R.id.ftp_address);
		// Server setup runs off the main thread, and the status views are filled in later through
		// runOnUiThread.
		new Thread(startServer, "FTPActivity").start();
	}

	@Override
	protected void onDestroy() {
		// Takes the same lock as the starter, so stopping cannot interleave with a start in
		// progress.
		synchronized (this) {
			closed = true;
			if (server != null) {
				server.stop();
				server = null;
			}
		}
		super.onDestroy();
	}

	private final Runnable startServer = new Runnable() {
		public void run() {
			// Falls back to the primary external storage path when StorageUtils gives null or an
			// empty string.
			String home = StorageUtils.getNativePath(FTPActivity.this);
			if (TextUtils.isEmpty(home)) {
				home = Environment.getExternalStorageDirectory().getPath();
			}
			int port = PreferenceManager.getDefaultSharedPreferences(FTPActivity.this)
					.getInt(PREF_PORT, DEFAULT_PORT);
			FtpServerFactory serverFactory = new FtpServerFactory();
			ListenerFactory listenerFactory = new ListenerFactory();
			listenerFactory.setPort(port);
			// Registered under the name "default" so that the same listener can be looked up again
			// when the address is built.
			serverFactory.addListener("default", listenerFactory.createListener());
			BaseUser user = new BaseUser();
			user.setName("anonymous");
			user.setHomeDirectory(home);
			// WritePermission with no path argument lets the anonymous user write anywhere under
			// home.
			user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
			String address = null;
			try {
				// save, createServer and start can each throw; any of these leaves address null,
				// and the screen then shows the failure text.
				serverFactory.getUserManager().save(user);
				FtpServer ftp = serverFactory.createServer();
				synchronized (FTPActivity.this) {
					// If onDestroy already ran, the server is never started and address stays
					// null, so the failure text is set on a closing screen.
					if (!closed) {
						ftp.start();
						server = ftp;
						// The port shown is read from the listener, not from the preference.
						address = "ftp://" + getHostAddress() + ":"
								+ serverFactory.getListener("default").getPort() + "/";
					}
				}
			} catch (Exception e) {
				Log.e("FileBrowser", "FTP server failed", e);
			}
			final String shown = address;
			runOnUiThread(new Runnable() {
				public void run() {
					if (shown != null) {
						statusView.setText(R.string.ftp_running);
						addressView.setText(shown);
					} else {
						statusView.setText(R.string.ftp_failed);
					}
				}
			});
		}
	};

	private String getHostAddress() {
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// getIpAddress is 0 without a Wi-Fi connection, which selects the loopback text below.
		int ip = wifi != null && wifi.getConnectionInfo() != null ? wifi.getConnectionInfo().getIpAddress() : 0;
		if (ip == 0) {
			return "127.0.0.1";
		}
		// The int holds the address low byte first: for example, 0x0501A8C0 prints as 192.168.1.5.
		// The & 0xff mask drops the sign bits that >> copies in when the high byte is 128 or more.
		return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff,
				(ip >> 24) & 0xff);
	}
}
