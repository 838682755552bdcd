package com.telvario.pos.display;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gate between the renderer and the customer screen — a pure object with no Android dependency.
 *
 * <p>Commands may arrive before the screen has said "hello". Until then commands are buffered
 * — bounded, oldest dropped — and handed out, in order, the moment the screen is ready.
 */
public final class DisplayRelay {

	/** Upper bound of the pre-handshake queue; the oldest command is dropped beyond it. */
	public static final int MAX_QUEUED = 50;

	private final Deque<String> queue = new ArrayDeque<>();

	private boolean ready = false;

	/** Type of a renderer protocol message, or null when it is not recognisable. */
	public static String typeOf(String json) {

		if (json == null) {
			return null;
		}
		try {
			// A missing "type" yields null, and so does malformed JSON.
			return new JSONObject(json).optString("type", null);
		} catch (JSONException e) {
			return null;
		}
	}

	/** Expression the plugin evaluates in the screen for every payload. */
	public static String jsCall(String json) {
		// The payload is quoted as a JS string literal, so it cannot end the call early. The guard
		// skips it while the page has not set up its receiver.
		return "window.__telvarioCfd && window.__telvarioCfd.receive(" + JSONObject.quote(json) + ")";
	}

	public synchronized boolean isReady() {
		return ready;
	}

	public synchronized int queued() {
		return queue.size();
	}

	/**
	 * Returns the payloads to deliver now: the command itself when the screen is ready, otherwise
	 * nothing (the command is buffered instead).
	 */
	public synchronized List<String> post(String json) {

		List<String> out = new ArrayList<>();
		if (json == null) {
			return out;
		}
		if (ready) {
			out.add(json);
			return out;
		}
		queue.addLast(json);
		// After 51 posts the first is dropped, keeping only the latest 50.
		while (queue.size() > MAX_QUEUED) {
			queue.removeFirst();
		}
		return out;
	}

	/**
	 * The screen announced itself: it is live and renders from the next command on. Returns the
	 * buffered commands in order (possibly empty) and clears. A non-hello message is a no-op —
	 * upward traffic other than the handshake is not this object's concern.
	 */
	public synchronized List<String> onScreenMessage(String json) {

		List<String> out = new ArrayList<>();
		if (!"hello".equals(typeOf(json))) {
			return out;
		}
		// Once ready, post hands commands straight back. A repeated hello returns an empty list
		// because the queue was cleared.
		ready = true;
		out.addAll(queue);
		queue.clear();
		return out;
	}

	/** The screen went away (page reload / dismiss): the next command must wait for "hello" again. */
	public synchronized void reset() {
		// Buffered commands are discarded, not replayed to the next page.
		ready = false;
		queue.clear();
	}
}
