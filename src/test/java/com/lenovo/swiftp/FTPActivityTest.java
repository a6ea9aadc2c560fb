/*
 * Drives the FTP screen over a real socket. The first test stores port 0 so the server takes any
 * free port, waits for the address the screen shows, parses the port and runs a raw login and SIZE
 * exchange. It then destroys the screen and expects the port to refuse connections. The second
 * test holds a port open itself and expects the failure text with no address shown. The helpers
 * send and reply speak the line protocol: one CRLF-ended command, then the final reply line.
 */
package com.lenovo.swiftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.CoreTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class FTPActivityTest {

    /** While open the screen serves the storage root at the address it shows; closed, it serves nothing. */
    @Test
    public void servesStorageRootWhileOpen() throws Exception {
        CoreTestSupport.mountStorage(null);
        CoreTestSupport.write(new File(Environment.getExternalStorageDirectory(), "hello.txt"), "hello ftp");
        // any free port, so parallel runs do not collide
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(FTPActivity.PREF_PORT, 0).commit();

        ActivityController<FTPActivity> controller = Robolectric.buildActivity(FTPActivity.class).setup();
        TextView address = controller.get().findViewById(R.id.ftp_address);
        // The server starts off the main thread; this polls 300 times at 100 ms, at most 30 s,
        // until the address text appears.
        for (int i = 0; i < 300 && address.getText().length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String url = address.getText().toString();
        assertTrue(url, url.matches("ftp://127\\.0\\.0\\.1:\\d+/"));
        int port = Integer.parseInt(url.replaceAll("ftp://127\\.0\\.0\\.1:(\\d+)/", "$1"));

        try (Socket socket = new Socket("127.0.0.1", port)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            OutputStream out = socket.getOutputStream();
            // Expected codes: 220 greeting, 331 password needed, 230 logged in.
            assertTrue(reply(in).startsWith("220"));
            assertTrue(send(out, in, "USER anonymous").startsWith("331"));
            assertTrue(send(out, in, "PASS guest@").startsWith("230"));
            // "hello ftp" is 9 bytes, and "/hello.txt" resolving to the file shows that the
            // storage root is the served root.
            assertEquals("213 9", send(out, in, "SIZE /hello.txt"));
            send(out, in, "QUIT");
        }

        controller.pause().stop().destroy();
        // After destroy a refused connection proves the listener closed; a connection that opens
        // fails the test.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            fail("still serving after the screen closed");
        } catch (ConnectException expected) {
        }
    }

    /** A port already taken: the screen says the server could not start. */
    @Test
    public void takenPortIsReported() throws Exception {
        // Bound on all interfaces with a backlog of 1 and kept open for the whole block, so the
        // port is still taken while the screen tries to start on it.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("0.0.0.0"))) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putInt(FTPActivity.PREF_PORT, taken.getLocalPort()).commit();
            ActivityController<FTPActivity> controller = Robolectric.buildActivity(FTPActivity.class).setup();
            TextView status = controller.get().findViewById(R.id.ftp_status);
            for (int i = 0; i < 300 && status.getText().length() == 0; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(controller.get().getString(R.string.ftp_failed), status.getText().toString());
            // On failure the address view must stay empty, not show a port nothing serves.
            assertEquals("", ((TextView) controller.get().findViewById(R.id.ftp_address)).getText().toString());
            controller.pause().stop().destroy();
        }
    }

    private static String send(OutputStream out, BufferedReader in, String command) throws IOException {
        out.write((command + "\r\n").getBytes("UTF-8"));
        out.flush();
        return reply(in);
    }

    private static String reply(BufferedReader in) throws IOException {
        String line = in.readLine();
        // A reply whose fourth character is '-' continues on further lines, so these are skipped
        // until the final line; null on end of stream ends the loop and is returned.
        while (line != null && line.length() > 3 && line.charAt(3) == '-') {
            line = in.readLine();
        }
        return line;
    }
}
