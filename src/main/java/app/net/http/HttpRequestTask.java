/*
 * Performs one HTTP request on an AsyncTask worker thread and hands the outcome to a
 * ResponseCallback on the main thread. Setters for mode, body, payload, id values, auth token,
 * download target and callback must be called before execute. Mode picks the method and body
 * format, and mode 3 streams the response into a file instead of a string. doInBackground returns
 * text, a file path, an empty string or null, and onPostExecute routes it by mode together with
 * the HTTP status.
 */
package app.net.http;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequestTask extends AsyncTask
{

    /**
     * Holds one value that mode 4 sends under the name id.
     */
    public static class QueryParam
    {
        protected String value;

        public QueryParam(String key, String value)
        {
            this.value = value;
        }
    }

    /**
     * Only one method is called per request: onFileResult for mode 3 and onTextResult for all
     * other modes.
     */
    public interface ResponseCallback
    {
        void onTextResult(int mode, int code, String responseText);
        void onFileResult(int mode, int code, String responsePath, String objectTag);
    }

    private String url;
    private String body;
    private byte[] payload;
    private QueryParam params[];
    private int mode;
    /**
     * Set only once the server answers; it stays 0 when the request fails before a status is read.
     */
    private int responseCode;
    private String filePath;
    private String tag;
    private String authToken;

    private ResponseCallback callback;

    /**
     * Taken just before connect and used only for the elapsed time in the built log strings.
     */
    private long startTime;

    public HttpRequestTask(String url)
    {
        this.url = url;
    }

    /**
     * Reads the whole stream as text and appends "\n" after every line, so "a\r\nb" becomes
     * "a\nb\n". A read error stops reading and returns what was collected so far; the stream is
     * closed in every case.
     */
    private String readStream(InputStream stream)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

        StringBuilder sb = new StringBuilder();
        String line = null;

        try
        {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        }
        catch (IOException e)
        {

        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (IOException ex)
            {

            }
        }

        return sb.toString();
    }

    public void setBody(String body)
    {
        this.body = body;
    }

    public void setPayload(byte[] body)
    {
        this.payload = body;
    }

    public void setParams(QueryParam... params)
    {
        this.params = params;
    }

    /**
     * Any exception from opening, writing or reading is caught, and the method then returns null.
     * Callbacks can therefore receive null as well as "" or a result.
     */
    @Override
    protected Object doInBackground(Object[] objects) {

        HttpURLConnection conn;
        String response = null;

        try
        {
            URL u = new URL(this.url);
            // URLs containing "https" get the custom TLS socket factory and hostname verifier; all
            // others use a plain connection.
            if (this.url.contains("https"))
            {
                conn = (HttpsURLConnection) u.openConnection();
                HttpsURLConnection cs = (HttpsURLConnection) conn;
                cs.setSSLSocketFactory(new TlsSocketFactory());
                cs.setHostnameVerifier(new DefaultHostnameVerifier(this));
            }
            else
            {
                conn = (HttpURLConnection) u.openConnection();
            }

            if (this.authToken != null && this.authToken.length() > 0)
                conn.setRequestProperty("Auth-Token", this.authToken);

            // The 7500 ms limit applies to connecting only.
            conn.setConnectTimeout(7500);
            String method;

            // modes 2 (JSON body), 4 (id list) and 6 (raw bytes) are sent as POST
            method = "GET";
            if (this.mode == 2 || this.mode == 4 || this.mode == 6)
            {
                method = "POST";
            }



            conn.setRequestMethod(method);
            conn.setDoInput(true);

            // Each POST mode prepares its output differently: mode 6 writes the raw payload, mode
            // 4 form-encodes the id values, and mode 2 sends body as JSON text.
            if (method.equals("POST"))
            {
                String urlParameters = null;
                switch(this.mode)
                {
                    case 6:
                        conn.setDoOutput(true);
                        conn.setUseCaches (false);
                        break;
                    case 4:

                        if (this.params != null && this.params.length > 0)
                        {
                            conn.setDoOutput(true);

                            Uri.Builder builder = new Uri.Builder();
                            for (int x = 0; x < this.params.length; x++)
                            {
                                // Every value is added under the same name, so values "7" and "9"
                                // become the body "id=7&id=9".
                                builder.appendQueryParameter("id", this.params[x].value);
                            }

                            urlParameters = builder.build().getEncodedQuery();
                        }

                        break;
                    case 2:
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json");
                        urlParameters = this.body;
                        break;
                }

                // Mode 6 bytes go out unchanged; every other POST mode writes urlParameters as
                // UTF-8 text.
                if (this.mode == 6)
                {
                    DataOutputStream dos = new DataOutputStream( conn.getOutputStream() );
                    dos.write(this.payload);
                    dos.flush();
                    dos.close();
                }
                else
                {
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(urlParameters);
                    writer.flush();
                    writer.close();
                    os.close();
                }
            }

            this.startTime = System.currentTimeMillis();

            conn.connect();

            this.responseCode = conn.getResponseCode();

            // Only HTTP 200 produces content. Any other status returns an empty string, and the
            // code is still passed to the callback.
            if (this.responseCode == HttpURLConnection.HTTP_OK)
            {
                // mode 3 downloads the body into filePath
                if (this.mode != 3)
                {
                    response = this.readStream(conn.getInputStream());

                    String.format("%s %s response %d %s in %dms", method, this.url, this.responseCode, "OK", System.currentTimeMillis() - this.startTime);
                }
                else
                {
                    // Content length is -1 when the server does not declare it. Such downloads,
                    // like empty ones, return an empty string and write no file.
                    int fileLength = conn.getContentLength();

                    if (fileLength > 0)
                    {
                        File f = new File(this.filePath);

                        if (f.exists())
                            f.delete();

                        FileOutputStream ss = new FileOutputStream(f);
                        InputStream is = conn.getInputStream();

                        byte[] buffer = new byte[1024];
                        int count;
                        long total = 0;

                        // Copies in 1024-byte chunks and publishes the running total against the
                        // declared length after each chunk, for example 2048 of 5000 after two
                        // full reads.
                        while ((count = is.read(buffer)) != -1)
                        {
                            total += count;

                            ss.write(buffer, 0, count);
                            this.publishProgress((int)total, fileLength);
                        }

                        ss.close();
                        is.close();
                        // For mode 3 the callback receives the file path rather than the content.
                        response = this.filePath;
                    }
                    else
                    {
                        response = "";
                    }
                }
            }
            else
            {
                response = "";
                String.format("%s %s response code: %d in %dms", method, this.url, this.responseCode,  System.currentTimeMillis() - this.startTime);
            }

            conn.disconnect();

        }
        catch (Exception ex)
        {
            String tmp = ex.getMessage();
            long val = System.currentTimeMillis();
        }
        return response;
    }

    public void setCallback(ResponseCallback c)
    {
        this.callback = c;
    }

    public void setAuthToken(String s)
    {
        this.authToken = s;
    }

    public void setMode(int m)
    {
        this.mode = m;
    }

    /**
     * The tag plays no part in the request and is only handed back to onFileResult.
     */
    public void setFileInfo(String destination, String tag)
    {
        this.tag = tag;
        this.filePath = destination;
    }

    /**
     * Runs on the main thread after doInBackground, and the result is always a String or null.
     * Without a callback the result is dropped.
     */
    @Override
    protected void onPostExecute(Object response)
    {
        String s = (String) response;

        super.onPostExecute(s);

        if (this.callback != null)
        {
            if (this.mode != 3)
                this.callback.onTextResult(this.mode, this.responseCode, s);
            else
                this.callback.onFileResult(this.mode, this.responseCode, s, this.tag);
        }
    }
}
