/*
 * Fetches a live stream's statistics page off the main thread and turns it into StreamMetadata.
 * doInBackground derives the page url with getStatsUrl, requests it with timeouts and a browser
 * User-Agent, reads a bounded amount with readPage and hands the text to StreamMetadata.parse.
 * Every outcome ends in a StreamMetadata or in fail, which TrackInfoTask.onPostExecute turns into
 * a callback. The connection is disconnected on every path.
 */
package com.prileZa.BestNewRingtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the statistics of a live stream from its server's page "7.html" (see
 * StreamMetadata.parse). A page that is not a statistics line fails with ERROR_BAD_RESPONSE, an
 * HTTP error status with ERROR_HTTP_STATUS; both hand on the stream's url as the response, the
 * value the screens remember (lastBadUrl) so that stream is not asked again.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
	/** The page is one short line; this caps the read when the server sends audio instead. */
	private static final int MAX_PAGE_BYTES = 16384;
	/**
	 * Applies both to connecting and to each read, 15 s apiece.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	public StreamInfoTask(Callback callback) {
		super(callback);
	}

	/**
	 * The page sits at the root of the stream's server: "http://host:8000/;stream.mp3" gives
	 * "http://host:8000/7.html".
	 */
	public static String getStatsUrl(String streamUrl) throws MalformedURLException {
		URL url = new URL(streamUrl);
		return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
	}

	@Override
	protected StreamMetadata doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			// params[0] must be given; a missing one throws ArrayIndexOutOfBoundsException, a
			// RuntimeException caught below.
			connection = (HttpURLConnection) new URL(getStatsUrl(params[0])).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// SHOUTcast servers send the page only to browsers, and the stream to anyone else.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// getResponseCode connects and reads the status line; only 2xx goes on, so a 404 ends
			// in ERROR_HTTP_STATUS.
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
				return fail(params[0], ERROR_HTTP_STATUS);
			String page = readPage(connection.getInputStream());
			// After cancel the read loop stops early, so the partial page is not parsed, and a
			// cancelled task reports nothing anyway.
			if (isCancelled())
				return null;
			StreamMetadata metadata = StreamMetadata.parse(page);
			return metadata != null ? metadata : fail(params[0], ERROR_BAD_RESPONSE);
		} catch (IOException | RuntimeException e) {
			// Here the response is the exception's message rather than the url; a null message
			// becomes "null".
			return fail(String.valueOf(e.getMessage()), ERROR_UNREADABLE);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private String readPage(InputStream in) throws IOException {
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int count;
			// The cap is checked before each read, so up to 4095 bytes beyond MAX_PAGE_BYTES can
			// be kept; cancelling also ends the loop.
			while (!isCancelled() && page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1)
				page.write(buffer, 0, count);
		} finally {
			in.close();
		}
		// Decoded as UTF-8 whatever charset the response declares.
		return page.toString("UTF-8");
	}
}
