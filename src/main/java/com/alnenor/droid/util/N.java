/*
 * Fetches a URL with HttpURLConnection and returns a NetworkResult that holds the status code, the
 * response stream and the connection, and it can also read a stream fully into a String. Callers
 * read the body through isToString or the stream, then call terminate to close the stream and
 * disconnect. Any failure during the fetch gives an empty result whose hasResult is false.
 */
package com.alnenor.droid.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class N {

    /**
     * Reads the stream in 1024-byte chunks, decoding each chunk with the platform default charset,
     * and closes the stream in every case. Null input or any exception gives "", and text read
     * before an exception is discarded.
     */
    public static String sts(InputStream str) {
        String res = "";

        if (str != null) {
            try {
                final StringBuilder sb = new StringBuilder();

                final byte[] b = new byte[1024];
                int read;
                try {
                    while ((read = str.read(b)) != -1) {
                        sb.append(new String(b, 0, read));
                    }
                } finally {
                    str.close();
                }
                res = sb.toString();
            } catch (Exception e) {
            }
        }
        return res;
    }

    public static NetworkResult isFromUrl(String url) {
        NetworkResult res;
        try {
            // This sets a process-wide system property, so HTTP keep-alive is off for every later
            // connection too.
            System.setProperty("http.keepAlive", "false");

            final URL u = new URL(url);
            final HttpURLConnection c = (HttpURLConnection) u.openConnection();

            // The 5-second timeout applies only to the connect phase.
            c.setConnectTimeout(5000);
            c.connect();


            res = NetworkResult.make(c, null);
            res.responseCode = c.getResponseCode();
            // getInputStream throws for error statuses, so a 4xx or 5xx response ends in the
            // IOException branch and the caller gets an empty result.
            res.inputStream = c.getInputStream();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            res = NetworkResult.empty();
        } catch (IOException e) {
            e.printStackTrace();
            res = NetworkResult.empty();
        } catch (Throwable e) {
            e.printStackTrace();
            res = NetworkResult.empty();
        }

        return res;
    }


    /**
     * responseCode and inputStream are filled in after make, and hasResult depends only on whether
     * the stream is present.
     */
    public static class NetworkResult {
        public int responseCode;
        public InputStream inputStream;
        private HttpURLConnection connection;

        private NetworkResult() { }

        public static NetworkResult make(HttpURLConnection connection, InputStream inputStream) {
            final NetworkResult res = new NetworkResult();
            res.inputStream = inputStream;
            res.connection = connection;
            return res;
        }
        
        public static NetworkResult empty() {
            return new NetworkResult();
        }

        public boolean hasResult() {
            return inputStream != null;
        }

        /**
         * Closes the stream before disconnecting; any failure is printed, not thrown.
         */
        public void terminate() {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads the stream through sts, which closes it once it has finished reading.
         */
        public String isToString() {
            return inputStream == null ? "" : N.sts(inputStream);
        }
    }
}
