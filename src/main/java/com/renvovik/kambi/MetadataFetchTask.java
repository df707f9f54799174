package com.renvovik.kambi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics from the Shoutcast status page (/7.html at the stream's host
 * and port), whose body is "current,status,peak,max,unique,bitrate,song title".
 */
public class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface DownloadListener {
        void onStreamInfo(ShoutcastInfo info);

        // code -1: the body has too few fields; -3: a number field doesn't parse; -2: no answer
        void onError(String html, int code);
    }

    private final DownloadListener listener;

    // What went wrong when doInBackground returns null
    private String errorHtml;
    private int errorCode;

    public MetadataFetchTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        StringBuilder html = new StringBuilder();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                html.append(line);
            }
            reader.close();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = -2;
            return null;
        }
        errorHtml = html.toString();
        // The song title may hold commas, so it takes the rest of the line
        String[] fields = errorHtml.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            errorCode = -1;
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo(fields[6]);
            info.currentListeners = Integer.parseInt(fields[0]);
            info.online = Integer.parseInt(fields[1]);
            info.peakListeners = Integer.parseInt(fields[2]);
            info.maxListeners = Integer.parseInt(fields[3]);
            info.uniqueListeners = Integer.parseInt(fields[4]);
            info.bitrate = Integer.parseInt(fields[5]);
            return info;
        } catch (NumberFormatException e) {
            errorCode = -3;
            return null;
        }
    }

    // A failure is reported, then closed with ShoutcastInfo.empty() so the progress dialog goes
    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(errorHtml, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onStreamInfo(info);
    }
}
