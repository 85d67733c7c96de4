/*
 * Holds a screen's tracks as an unmodifiable list, together with the playlist's descriptive
 * fields, the current index and a separate play order that is used only in SHUFFLE mode.
 * PlaylistExpander gathers settings and track entries, expands any .m3u or .pls entries and passes
 * itself to the private constructor; fromJson uses it the same way when a saved playlist is
 * restored. Navigation goes through trackAt and positionOf, which map between play positions and
 * list indexes, so next and previous work alike in both shuffle modes. PlaylistFile saves and
 * restores the whole state, play order included, as JSON in app storage.
 */
package com.prileZa.BestNewRingtones;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The tracks of one screen, in list order, with the current index and the play modes. The id is
 * the path the screen gives ("folder/name"); the folder part is the asset folder of its ASSET
 * tracks. Shuffling never reorders the list: it draws a play order that next and previous follow
 * while the mode is SHUFFLE.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { MANUAL, AUTOMATIC }

	/** MANUAL is a user's prev/next; AUTOMATIC is the move at the end of a track. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/**
	 * One seed per process: resetRandom restarts the generator from it, so two lists of the same
	 * size shuffled after a reset get the same order.
	 */
	private static final long SEED = System.nanoTime();
	/**
	 * Replaced by resetRandom and drawn from by shuffle, both under the Playlist.class lock, so
	 * one shuffle's draws are never interleaved with another's or with a reset.
	 */
	private static Random random = new Random(SEED);

	public final String id;
	public final String folder;
	public String title;
	public String description;
	public String version;
	public String category;
	public String language;
	public String author;
	public String publisher;
	public String ownerClassName;
	public ExpandMode expandMode;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public AudioService.State playerState = AudioService.State.Stopped;

	private final List<AudioItem> items;
	/**
	 * A permutation of list indexes, or null before the first shuffle; it is ignored unless its
	 * length equals the list size.
	 */
	private int[] order;
	/**
	 * Holds -1 for no current track; setCurrentIndex keeps it either -1 or a valid index.
	 */
	private int currentIndex = -1;

	private Playlist(PlaylistExpander b, List<AudioItem> items) {
		id = b.path;
		int slash = b.path.lastIndexOf('/');
		// Example: "music/rock" gives the folder "music"; "rock" or "/rock" give an empty folder,
		// since a slash at position 0 is not counted.
		folder = slash > 0 ? b.path.substring(0, slash) : "";
		title = b.title;
		description = b.description;
		version = b.version;
		category = b.category;
		language = b.language;
		author = b.author;
		publisher = b.publisher;
		ownerClassName = b.ownerClassName;
		expandMode = b.expandMode;
		shuffleMode = b.shuffleMode;
		repeatMode = b.repeatMode;
		// Wrapped read-only, so no method here can change the tracks; only order and the current
		// index move.
		this.items = Collections.unmodifiableList(items);
	}

	public static synchronized void resetRandom() {
		// Restarting from SEED makes the following shuffles repeat the draws made after the
		// previous reset.
		random = new Random(SEED);
	}

	/**
	 * True when a track entry is a list of tracks (an .m3u or .pls file or address) that must be
	 * read before the playlist exists, which the playlist manager does off the main thread.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		// Types and files are paired by position; a file with no type gets fromName(null).
		for (int i = 0; i < files.length; i++)
			if (isListFile(files[i], AudioItem.Type.fromName(i < types.length ? types[i] : null)))
				return true;
		return false;
	}

	static boolean isListFile(String file, AudioItem.Type type) {
		// ASSET entries are never expanded, whatever their name.
		if (file == null || type == AudioItem.Type.ASSET)
			return false;
		String f = file.toLowerCase(Locale.ROOT);
		// A query is cut off first, so "stream.PLS?a=1" counts as a .pls list.
		int q = f.indexOf('?');
		if (q >= 0)
			f = f.substring(0, q);
		return f.endsWith(".m3u") || f.endsWith(".pls");
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index outside the list is ignored, except -1, which means no current track. */
	public void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index))
			currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// Returns false for -1 even while no track is current, so "no track" never matches itself.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The first track that matches item (same type and uri), or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).matches(item))
				return i;
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	public boolean isSamePlaylist(Playlist playlist) {
		return playlist != null && id.equals(playlist.id);
	}

	/** The same tracks in the same play order. */
	public boolean hasSameOrder(Playlist playlist) {
		// Play order comes from trackAt, so two lists with the same tracks differ here when one is
		// shuffled and the other is not.
		if (playlist == null || playlist.size() != size())
			return false;
		for (int i = 0; i < size(); i++)
			if (!items.get(trackAt(i)).matches(playlist.items.get(playlist.trackAt(i))))
				return false;
		return true;
	}

	/** The same playlist, tracks, play order and current index. */
	public boolean isEqualTo(Object object) {
		if (object == this)
			return true;
		if (!(object instanceof Playlist))
			return false;
		Playlist playlist = (Playlist) object;
		// The descriptive fields and modes are not compared.
		return isSamePlaylist(playlist) && hasSameOrder(playlist)
				&& currentIndex == playlist.currentIndex;
	}

	/** Draws a new play order that starts with the current track. */
	public void shuffle() {
		int n = items.size();
		int[] newOrder = new int[n];
		// Starts from list order.
		for (int i = 0; i < n; i++)
			newOrder[i] = i;
		synchronized (Playlist.class) {
			// A Fisher–Yates shuffle: each position, from the end, swaps with a random position at
			// or before it, making every permutation equally likely.
			for (int i = n - 1; i > 0; i--) {
				int j = random.nextInt(i + 1);
				int t = newOrder[i];
				newOrder[i] = newOrder[j];
				newOrder[j] = t;
			}
		}
		// Moves the current track to play position 0. Example: the draw [2, 0, 1] with current
		// index 1 matches at i = 2, which takes 2 while 1 goes to the front, giving [1, 0, 2].
		// With no current track (-1) nothing moves.
		for (int i = 0; i < n; i++)
			if (newOrder[i] == currentIndex) {
				newOrder[i] = newOrder[0];
				newOrder[0] = currentIndex;
			}
		// Assigned only when complete, so trackAt never sees a half-built order.
		order = newOrder;
	}

	/** The list index of the track at play position pos. */
	private int trackAt(int pos) {
		// SEQUENTIAL mode, or an order whose length differs from the list, falls back to list
		// order, where position and index are the same.
		return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size()
				? order[pos] : pos;
	}

	private int positionOf(int index) {
		// A linear search through play positions; it gives -1 when index is not in the list.
		for (int pos = 0; pos < items.size(); pos++)
			if (trackAt(pos) == index)
				return pos;
		return -1;
	}

	/**
	 * Moves to the next track in play order and returns its index. A MANUAL move wraps at the
	 * end. An AUTOMATIC one follows the repeat mode: ONE_TRACK stays, ALL_TRACKS wraps, and OFF
	 * returns -1 at the end and leaves the index as it was. Without a current track it starts at
	 * the first.
	 */
	public int next(AdvanceMode mode) {
		int n = items.size();
		if (n == 0)
			return -1;
		if (currentIndex == -1)
			return currentIndex = trackAt(0);
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
			return currentIndex;
		// Example in SHUFFLE with order [1, 0, 2] and current index 0: positionOf gives 1, so the
		// next position is 2 and the new index is order[2] = 2.
		int pos = positionOf(currentIndex) + 1;
		if (pos >= n) {
			// MANUAL always wraps; AUTOMATIC wraps only under ALL_TRACKS, since ONE_TRACK was
			// handled above.
			if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS)
				return -1;
			pos = 0;
		}
		return currentIndex = trackAt(pos);
	}

	/** Moves to the previous track in play order, wrapping to the last, and returns its index. */
	public int previous() {
		int n = items.size();
		if (n == 0)
			return -1;
		// With no current track pos is 0, so the result wraps to the last play position.
		int pos = currentIndex == -1 ? 0 : positionOf(currentIndex);
		return currentIndex = trackAt(pos > 0 ? pos - 1 : n - 1);
	}

	JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject();
		// Modes and player state are stored by enum name, so a renamed constant breaks stored
		// playlists.
		o.put("id", id).put("title", title).put("description", description)
				.put("version", version).put("category", category).put("language", language)
				.put("author", author).put("publisher", publisher)
				.put("ownerClassName", ownerClassName).put("expandMode", expandMode.name())
				.put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
				.put("playerState", playerState.name()).put("currentIndex", currentIndex);
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items)
			tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("album", item.album)
					.put("artist", item.artist).put("year", item.year)
					.put("type", item.type.name()));
		o.put("items", tracks);
		// The order is written only once a shuffle has produced one.
		if (order != null)
			o.put("order", new JSONArray(order));
		return o;
	}

	static Playlist fromJson(JSONObject o) throws JSONException {
		// The builder here only carries the saved fields to the private constructor; build() is
		// not called, so no list is expanded again.
		PlaylistExpander b = new PlaylistExpander(o.getString("id"), o.optString("title"));
		b.description = o.optString("description");
		b.version = o.optString("version");
		b.category = o.optString("category");
		b.language = o.optString("language");
		b.author = o.optString("author");
		b.publisher = o.optString("publisher");
		b.ownerClassName = o.optString("ownerClassName");
		// The modes must be present, and an unknown name makes valueOf throw
		// IllegalArgumentException rather than JSONException.
		b.expandMode = ExpandMode.valueOf(o.getString("expandMode"));
		b.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
		b.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
		JSONArray tracks = o.getJSONArray("items");
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject t = tracks.getJSONObject(i);
			// optString gives "" for a missing text field, while uri and type are required.
			items.add(new AudioItem(t.getString("uri"), t.optString("title"),
					t.optString("description"), t.optString("album"), t.optString("artist"),
					t.optString("year"), AudioItem.Type.valueOf(t.getString("type"))));
		}
		Playlist playlist = new Playlist(b, items);
		playlist.playerState = AudioService.State.valueOf(o.getString("playerState"));
		// Goes through setCurrentIndex, so a saved index outside the restored list leaves it at
		// -1.
		playlist.setCurrentIndex(o.getInt("currentIndex"));
		JSONArray order = o.optJSONArray("order");
		// An order that does not fit the list is dropped, and play keeps list order until the next
		// shuffle.
		if (order != null && order.length() == items.size()) {
			playlist.order = new int[order.length()];
			for (int i = 0; i < order.length(); i++)
				playlist.order[i] = order.getInt(i);
		}
		return playlist;
	}

	/**
	 * Builds a Playlist. A screen makes one from a Context with the path and its track arrays; a
	 * playlist manager makes one from an existing playlist's id and title and adds the arrays
	 * given by resource id. build() reads any track lists among the entries (see isExpandable),
	 * checking between entries whether it was cancelled.
	 */
	public static class PlaylistExpander extends CancelSignal {
		/**
		 * build moves state through these in order; isStarted and isInProgress report the middle
		 * two.
		 */
		private static final int NOT_STARTED = 0, STARTED = 1, IN_PROGRESS = 2, DONE = 3;

		public String path = "";
		public String title = "";
		public String description = "";
		public String version = "";
		public String category = "";
		public String language = "";
		public String author = "";
		public String publisher = "";
		public String ownerClassName = "";
		public ExpandMode expandMode = ExpandMode.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * One String[4] per track, holding file, title, description and type as addTracks stores
		 * them.
		 */
		private final List<String[]> entries = new ArrayList<>();
		/**
		 * Volatile, so another thread can watch progress while build runs.
		 */
		private volatile int state = NOT_STARTED;

		/** The screens' form: they set path and the modes, then loadResources. The context is not kept. */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			// A null id or title becomes an empty string.
			path = id != null ? id : "";
			this.title = title != null ? title : "";
		}

		public PlaylistExpander loadResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/** The i-th entry of each array makes one track; a missing title, description or type is empty. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			// Entries accumulate across calls, so several sets of arrays can be added in turn.
			for (int i = 0; files != null && i < files.length; i++)
				entries.add(new String[] { files[i], at(titles, i), at(descriptions, i), at(types, i) });
			return this;
		}

		private static String at(String[] values, int i) {
			return values != null && i < values.length && values[i] != null ? values[i] : "";
		}

		/** The playlist, or null when cancelled or a track list could not be read. */
		public Playlist build() {
			state = STARTED;
			List<AudioItem> items = new ArrayList<>();
			try {
				state = IN_PROGRESS;
				for (String[] e : entries) {
					// Checked before each entry, while expandList also stops between lines.
					if (isCancelled())
						return null;
					AudioItem.Type type = AudioItem.Type.fromName(e[3]);
					if (isListFile(e[0], type))
						expandList(e[0], e[1], e[2], type, items);
					else
						items.add(new AudioItem(e[0], e[1], e[2], type));
				}
			} catch (IOException ex) {
				// A failure to read any one list drops the whole playlist, not just that entry.
				ex.printStackTrace();
				return null;
			} finally {
				// DONE is set on every exit: success, cancel or failure.
				state = DONE;
			}
			// A cancel during the last entry is caught here, so a cancelled build never returns a
			// playlist.
			return isCancelled() ? null : new Playlist(this, items);
		}

		/**
		 * Adds the tracks of an .m3u list (one entry a line, titles from #EXTINF) or a .pls list
		 * (FileN= and TitleN=), resolved against the list's own location, with the list's type.
		 */
		private void expandList(String file, String title, String description,
				AudioItem.Type type, List<AudioItem> out) throws IOException {
			Map<String, String[]> found = new LinkedHashMap<>();
			InputStream in;
			// FILE lists are read from the file system; any other expandable type is fetched over
			// HTTP with 15-second connect and read timeouts.
			if (type == AudioItem.Type.FILE) {
				in = new FileInputStream(file);
			} else {
				HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				in = connection.getInputStream();
			}
			// Closing the reader also closes the stream opened above.
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String pendingTitle = null;
				String line;
				// A cancel stops reading here; what was found is still added, and build then
				// discards it all.
				while ((line = reader.readLine()) != null && !isCancelled()) {
					line = line.trim();
					String lower = line.toLowerCase(Locale.ROOT);
					int eq = line.indexOf('=');
					// An m3u #EXTINF line keeps the text after its first comma as the title of the
					// next track line.
					if (lower.startsWith("#extinf:") && line.indexOf(',') > 0) {
						pendingTitle = line.substring(line.indexOf(',') + 1).trim();
					} else if (lower.matches("(file|title)\\d+=.*")) {
						// The key is the digits between the prefix and '='. Example: "File2=a.mp3"
						// and "Title2=Song" both give key "2" and fill one pair, in either order.
						String key = lower.substring(lower.startsWith("file") ? 4 : 5, eq);
						String[] pair = found.get(key);
						if (pair == null)
							found.put(key, pair = new String[2]);
						// Slot 0 holds the file and slot 1 the title; a later line with the same
						// number overwrites its slot.
						pair[lower.startsWith("file") ? 0 : 1] = line.substring(eq + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
							&& !lower.matches("(numberofentries|version|length\\d+)=.*")) {
						// Any other non-comment line is an m3u track, while section headers and
						// the pls NumberOfEntries, Version and LengthN lines are skipped.
						// found.size() only grows, so each "m" key is new and never clashes with
						// the digit-only pls keys; the LinkedHashMap keeps entries in file order.
						found.put("m" + found.size(), new String[] { line, pendingTitle });
						pendingTitle = null;
					}
				}
			}
			for (String[] pair : found.values()) {
				// A TitleN without a matching FileN has no file and adds nothing.
				if (pair[0] == null)
					continue;
				// Example: a FILE list "/lists/a.m3u" naming "b.mp3" gives "/lists/b.mp3"; for a
				// fetched list the entry is resolved as a relative URL against the list's address.
				String uri = type == AudioItem.Type.FILE
						? (new File(pair[0]).isAbsolute() ? pair[0]
								: new File(new File(file).getParentFile(), pair[0]).getPath())
						: new URL(new URL(file), pair[0]).toString();
				// An entry without its own title takes the list entry's title, and every entry
				// shares its description and type.
				String t = pair[1] != null && pair[1].length() > 0 ? pair[1] : title;
				out.add(new AudioItem(uri, t, description, type));
			}
		}

		public boolean isStarted() {
			return state == STARTED;
		}

		public boolean isInProgress() {
			return state == IN_PROGRESS;
		}
	}

	/**
	 * A playlist saved as JSON in the app's files dir with the time it was saved. A reader polls
	 * state between chunks, so setting it to CANCELLED from another thread stops a read.
	 */
	public static class PlaylistFile {
		public enum LoadState { NOT_STARTED, STARTED, IN_PROGRESS, DONE, FAILED, CANCELLED }

		/**
		 * Volatile, so a cancel set on one thread is seen by the reading thread.
		 */
		public volatile LoadState state = LoadState.NOT_STARTED;
		public long savedAtMillis;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		private void setState(LoadState newState) {
			// CANCELLED is final: later steps cannot overwrite it, so isCancelled stays true once
			// set.
			if (state != LoadState.CANCELLED)
				state = newState;
		}

		/** Throws FileNotFoundException when there is no such file, IOException when it is unreadable. */
		public void read(Context context, String fileName) throws IOException {
			setState(LoadState.STARTED);
			StringBuilder text = new StringBuilder();
			try (InputStreamReader in = new InputStreamReader(context.openFileInput(fileName),
					StandardCharsets.UTF_8)) {
				setState(LoadState.IN_PROGRESS);
				char[] buffer = new char[4096];
				int n;
				// Cancellation is polled after each chunk of up to 4096 chars.
				while ((n = in.read(buffer)) > 0) {
					if (isCancelled())
						return;
					text.append(buffer, 0, n);
				}
				// The file holds {"savedAt": millis, "playlist": {...}}, as write produces it.
				JSONObject o = new JSONObject(text.toString());
				Playlist read = fromJson(o.getJSONObject("playlist"));
				if (isCancelled())
					return;
				// Fields are assigned only after the last cancel check, so a cancelled read
				// changes nothing.
				savedAtMillis = o.getLong("savedAt");
				playlist = read;
				setState(LoadState.DONE);
			} catch (JSONException e) {
				// JSON errors are rethrown as IOException, so callers handle one exception type.
				setState(LoadState.FAILED);
				throw new IOException("Bad playlist file " + fileName, e);
			} catch (IOException e) {
				setState(LoadState.FAILED);
				throw e;
			}
		}

		/** Writes to a temporary file and renames it, so a failed write keeps the old file. */
		public void write(Context context, String fileName) throws IOException {
			setState(LoadState.STARTED);
			File target = new File(context.getFilesDir(), fileName);
			File temp = new File(context.getFilesDir(), fileName + ".tmp");
			try {
				long now = System.currentTimeMillis();
				// The whole JSON is built before any file is opened, so a JSON failure touches
				// neither file.
				byte[] data = new JSONObject().put("savedAt", now).put("playlist", playlist.toJson())
						.toString().getBytes(StandardCharsets.UTF_8);
				setState(LoadState.IN_PROGRESS);
				try (OutputStream out = new FileOutputStream(temp)) {
					out.write(data);
				}
				if (!temp.renameTo(target))
					throw new IOException("Cannot write " + target);
				// savedAtMillis changes only after the rename has succeeded.
				savedAtMillis = now;
				setState(LoadState.DONE);
			} catch (JSONException e) {
				setState(LoadState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				setState(LoadState.FAILED);
				throw e;
			}
		}

		/** The playlist read or given; the context is the one the file was read with. */
		public Playlist getPlaylist(Context context) {
			// Stays null for a PlaylistFile made with no playlist until a read completes.
			return playlist;
		}

		public boolean isStarted() {
			return state == LoadState.STARTED;
		}

		public boolean isInProgress() {
			return state == LoadState.IN_PROGRESS;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoadState.FAILED;
		}
	}
}
