/*
 * Listens on loopback at the given port and answers each connection on its own daemon thread with
 * one HTTP/1.0 reply: a status page built from the volatile fields, bytes registered with put, or
 * 404 otherwise. The requests map counts each path. Calling close ends the accept loop.
 */
package com.calvotia.rezpectordev;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SHOUTcast server of the live stream and for the web hosts of the remote playlists
 * and downloads, which this build can't reach. It serves on loopback only: the station's status page
 * at /7.html (current listeners, status, peak, max, unique listeners, bitrate, song title), and the
 * stream, playlists and files put at their paths; any other path answers 404.
 */
public class ShoutcastServer
{
    /** The port of the track lists' stand-in URLs. */
    public static final int PORT = 18742;

    public volatile int listeners = 3;
    public volatile int uniqueListeners = 2;
    public volatile int peakListeners = 7;
    public volatile int maxListeners = 100;
    public volatile int bitrate = 128;
    public volatile boolean online = true;
    public volatile String songTitle = "Live Song";
    /** Overrides the status page body when set; an empty one is a bad page. */
    public volatile String statusPage;
    /** Pause after each 4 KB sent, to let a client cancel a transfer under way. */
    public volatile int chunkDelayMillis;
    /** The number of requests answered so far, path by path. */
    public final Map<String, Integer> requests = new ConcurrentHashMap<>();

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final ServerSocket socket;

    public ShoutcastServer(int port) throws IOException
    {
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        Thread thread = new Thread(this::acceptLoop, "shoutcast-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public static String url(String path)
    {
        return "http://127.0.0.1:" + PORT + path;
    }

    public void put(String path, byte[] content)
    {
        files.put(path, content);
    }

    public void put(String path, String content)
    {
        put(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves nothing at the path any more, so that it answers 404. */
    public void remove(String path)
    {
        files.remove(path);
    }

    public void close() throws IOException
    {
        socket.close();
    }

    private void acceptLoop()
    {
        while (!socket.isClosed())
        {
            try
            {
                Socket client = socket.accept();
                Thread thread = new Thread(() -> answer(client), "shoutcast-client");
                thread.setDaemon(true);
                thread.start();
            }
            catch (IOException e)
            {
                return;
            }
        }
    }

    private void answer(Socket client)
    {
        try (Socket c = client)
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            while (true)
            {
                String header = in.readLine();
                if (header == null || header.isEmpty())
                    break;
            }
            if (request == null)
                return;
            // The path is the second token of the request line, taken as it stands, so a query
            // string such as ?sid=1 becomes part of it.
            String path = request.split(" ")[1];
            requests.merge(path, 1, Integer::sum);
            byte[] body;
            String type = "application/octet-stream";
            if (path.equals("/7.html"))
            {
                String page = statusPage != null ? statusPage : "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + listeners + "," + (online ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
                        + uniqueListeners + "," + bitrate + "," + songTitle + "</body></html>";
                body = page.getBytes(StandardCharsets.ISO_8859_1);
                type = "text/html";
            }
            else
            {
                body = files.get(path);
            }
            OutputStream out = c.getOutputStream();
            if (body == null)
            {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            // Sends in 4096-byte slices and flushes each one, so chunkDelayMillis paces delivery.
            for (int i = 0; i < body.length; i += 4096)
            {
                out.write(body, i, Math.min(4096, body.length - i));
                out.flush();
                if (chunkDelayMillis > 0)
                    Thread.sleep(chunkDelayMillis);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // the client went away
        }
    }
}
