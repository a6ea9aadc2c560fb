/*
 * Runs blocking HTTP GETs on a supplied HttpClient and reads the whole body into memory: get
 * returns it as a UTF-8 string and getBytes as raw bytes. The volatile aborted flag can be set
 * from another thread. Each method checks it before sending and again after every chunk read, and
 * throws RequestAbortedException when it is set. The request and response are kept in fields, so
 * each call overwrites the previous call's objects.
 */
package com.lenovo.feedback.http;

import com.lenovo.feedback.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class HttpRequester
{

    /**
     * Once set, every later call on this instance throws before sending, since nothing here resets
     * the flag.
     */
    public volatile boolean aborted = false;
    private HttpClient client;
    private HttpGet request;
    private HttpResponse response;
    private boolean disabled = false;

    public HttpRequester(HttpClient client)
    {
        super();
        this.client = client;
    }

    public String get(String url) throws Exception
    {
        String resStr = null;
        InputStream in = null;
        ByteArrayOutputStream out = null;

        try
        {
            request = new HttpGet(url);
            if (true == disabled)
            {
            }

            if (aborted)
                throw new RequestAbortedException();
            response = client.execute(request);
            // Any status other than 200 leaves resStr null. The body is consumed so the connection
            // can be released back to the manager.
            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode())
            {
                HttpEntity rentity = response.getEntity();
                in = rentity.getContent();
                out = new ByteArrayOutputStream();
                byte[] arr = new byte[8192];
                int len;
                // Reads up to 8192 bytes per pass until read returns -1 at end of stream. For
                // example, a 20000-byte body takes three passes of 8192, 8192 and 3616 bytes.
                while ((len = in.read(arr)) > 0)
                {
                    if (aborted)
                        throw new RequestAbortedException();

                    out.write(arr, 0, len);
                    out.flush();
                }
                // The whole body is decoded as UTF-8, whatever charset the server declares.
                resStr = out.toString("utf-8");
            }
            else {
                Logger.log(getClass(), "【 StatusCode 】:" + response.getStatusLine().getStatusCode());
                HttpEntity rentity = response.getEntity();
                if (rentity != null)
                    rentity.consumeContent();
            }
        }
        finally
        {
            // Streams are closed on every exit. This includes an abort thrown mid-read, in which
            // case the exception propagates and no string is returned.
            closeQuietly(in, out);
        }
        return resStr;
    }

    /**
     * Same GET as get(), returning the body bytes (for images); null unless the status is 200.
     */
    public byte[] getBytes(String url) throws Exception
    {
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try
        {
            request = new HttpGet(url);
            if (aborted)
                throw new RequestAbortedException();
            response = client.execute(request);
            if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode())
            {
                HttpEntity rentity = response.getEntity();
                if (rentity != null)
                    rentity.consumeContent();
                return null;
            }
            in = response.getEntity().getContent();
            out = new ByteArrayOutputStream();
            byte[] arr = new byte[8192];
            int len;
            while ((len = in.read(arr)) > 0)
            {
                if (aborted)
                    throw new RequestAbortedException();
                out.write(arr, 0, len);
            }
            return out.toByteArray();
        }
        finally
        {
            closeQuietly(in, out);
        }
    }

    /**
     * Close failures are printed and swallowed, so they never replace the return value or an
     * exception already propagating.
     */
    private void closeQuietly(InputStream in, ByteArrayOutputStream out)
    {
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (out != null)
        {
            try
            {
                out.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
