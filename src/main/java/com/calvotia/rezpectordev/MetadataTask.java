/*
 * Fetches a stream server's status page on a background thread and parses it into a StreamInfo.
 * Every failure path calls onError on the worker thread and still returns StreamInfo.empty(),
 * which onResult then gets on the main thread. The page is read whole, its body is cut out with
 * BODY, and the body is split into six numbers and a title.
 */
package com.calvotia.rezpectordev;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its SHOUTcast server: the page /7.html on the stream's host,
 * whose body is one line "current listeners,status,peak,max,unique listeners,bitrate,song title".
 * A page that can't be had or read goes to the listener's onError with the stream's uri and a code,
 * and the result is then StreamInfo.empty().
 */
public class MetadataTask extends InfoTask<String, StreamInfo>
{
    /** The server answered with no status page. */
    static final int NO_STATUS_PAGE = -1;
    /** The server could not be reached or read; another try may work. */
    private static final int NOT_REACHED = -2;
    /** The status page does not hold the seven values. */
    static final int BAD_STATUS_PAGE = -3;

    /**
     * Non-greedy and DOTALL: it takes the text of the first body element, across lines, in any
     * letter case.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Callbacks.DownloadListener listener;

    public MetadataTask(Callbacks.DownloadListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris)
    {
        String uri = uris[0];
        String page;
        try
        {
            URL stream = new URL(uri);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // A SHOUTcast server sends its stream, not the page, to a client that is no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    listener.onError(uri, NO_STATUS_PAGE);
                    return StreamInfo.empty();
                }
                // ISO-8859-1 maps every byte to a char, so no byte sequence can fail to decode.
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "ISO-8859-1"));
                StringBuilder text = new StringBuilder();
                for (String line = in.readLine(); line != null; line = in.readLine())
                {
                    // readLine drops the line ends, so the lines are joined with nothing between
                    // them.
                    text.append(line);
                }
                in.close();
                page = text.toString();
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            // Also taken when the uri is not a valid URL, since MalformedURLException is an
            // IOException. It is also taken when the connect or the read runs past its 10-second
            // timeout.
            listener.onError(uri, NOT_REACHED);
            return StreamInfo.empty();
        }

        Matcher body = BODY.matcher(page);
        if (!body.find())
        {
            listener.onError(uri, NO_STATUS_PAGE);
            return StreamInfo.empty();
        }
        // The limit of 7 keeps commas inside the title: "12,1,40,100,9,128,Artist, Live" gives
        // values[6] = "Artist, Live".
        String[] values = body.group(1).trim().split(",", 7);
        if (values.length < 7)
        {
            listener.onError(uri, BAD_STATUS_PAGE);
            return StreamInfo.empty();
        }
        try
        {
            // The six numbers are trimmed before parsing; the title is taken as it stands after
            // the body's trim.
            return new StreamInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                                  Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                                  Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()),
                                  values[6]);
        }
        catch (NumberFormatException e)
        {
            listener.onError(uri, BAD_STATUS_PAGE);
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info)
    {
        listener.onResult(info);
    }
}
