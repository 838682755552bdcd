package com.telvario.pos.display;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

/**
 * Shows the customer screen on a secondary display and carries JSON frames between the
 * renderer and it.
 *
 * <p>While the screen is wanted, it is brought back by itself when a display is attached, when
 * the app resumes, or after Android drops the presentation. The renderer decides only WHETHER
 * the screen is wanted.
 *
 * <p>All state is confined to the main thread: calls hop there, and the display listener runs
 * there.
 */
@CapacitorPlugin(name = "TelvarioDisplay")
public class TelvarioDisplayPlugin extends Plugin {

	private static final String TAG = "TelvarioDisplay";

	private final Handler main = new Handler(Looper.getMainLooper());

	private final DisplayRelay relay = new DisplayRelay();

	private DisplayManager displays;

	private CustomerPresentation presentation;

	/** The operator asked for the screen; re-established automatically on attach. */
	private boolean wantShown = false;

	private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
		@Override
		public void onDisplayAdded(int id) {
			if (wantShown && !isShowing()) {
				// The screen is re-shown only while wanted, whichever display was added.
				showOn(findDisplay(), false);
			}
			emitStatus();
		}

		@Override
		public void onDisplayChanged(int id) {
			emitStatus();
		}

		@Override
		public void onDisplayRemoved(int id) {
			// The screen's display went away: drop its presentation.
			if (presentation != null && presentation.getDisplay().getDisplayId() == id) {
				dismiss();
			}
			emitStatus();
		}
	};

	@Override
	public void load() {
		displays = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
		if (displays != null) {
			// Callbacks run on the main handler, which keeps this listener on the same thread as
			// all other state.
			displays.registerDisplayListener(displayListener, main);
		}
	}

	@Override
	public void handleOnResume() {
		super.handleOnResume();
		// Bring the screen back on return to the app if it is wanted but not up.
		if (wantShown && !isShowing()) {
			showOn(findDisplay(), false);
			emitStatus();
		}
	}

	@Override
	public void handleOnDestroy() {
		if (displays != null) {
			displays.unregisterDisplayListener(displayListener);
		}
		dismiss();
		super.handleOnDestroy();
	}

	@PluginMethod
	public void status(PluginCall call) {
		main.post(() -> call.resolve(status()));
	}

	@PluginMethod
	public void show(PluginCall call) {

		// getBoolean can return null, and equals treats that as false.
		boolean reload = Boolean.TRUE.equals(call.getBoolean("reload", false));
		main.post(() -> {
			Display d = findDisplay();
			if (d == null) {
				call.reject("No customer screen is attached", "NO_DISPLAY");
				return;
			}
			// This is set before showOn, so a failed show is retried on the next attach or resume.
			wantShown = true;
			if (!showOn(d, reload)) {
				call.reject("The customer screen could not be shown", "SHOW_FAILED");
				return;
			}
			call.resolve(status());
			emitStatus();
		});
	}

	@PluginMethod
	public void hide(PluginCall call) {
		main.post(() -> {
			wantShown = false;
			dismiss();
			call.resolve(status());
			emitStatus();
		});
	}

	/** Sends one JSON frame to the screen, buffered until the screen is ready. */
	@PluginMethod
	public void post(PluginCall call) {

		// A null json still resolves the call, but the relay delivers nothing.
		String json = call.getString("json");
		main.post(() -> {
			deliver(relay.post(json));
			call.resolve();
		});
	}

	private void onScreenMessage(String json) {
		main.post(() -> {
			// A hello flushes the buffered commands before the event fires. Every screen message
			// is forwarded to JS, not only hello.
			deliver(relay.onScreenMessage(json));
			JSObject event = new JSObject();
			event.put("json", json);
			notifyListeners("message", event);
		});
	}

	private void deliver(List<String> payloads) {
		// Without a presentation the payloads are dropped, not re-buffered.
		if (presentation == null) {
			return;
		}
		for (String json : payloads) {
			presentation.evaluate(DisplayRelay.jsCall(json));
		}
	}

	/** The external display the screen belongs on: a presentation display, else any non-primary, non-private one. */
	private Display findDisplay() {

		if (displays == null) {
			return null;
		}
		Display[] pres = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
		if (pres.length > 0) {
			return pres[0];
		}
		for (Display d : displays.getDisplays()) {
			if (d.getDisplayId() != Display.DEFAULT_DISPLAY
				&& (d.getFlags() & Display.FLAG_PRIVATE) == 0) {
				return d;
			}
		}
		return null;
	}

	private boolean showOn(Display d, boolean reload) {

		final Activity activity = getActivity();
		if (d == null || activity == null) {
			return false;
		}
		// The same display is already showing, so the presentation is kept. A reload resets the
		// relay because the reloaded page must say hello again.
		if (presentation != null && presentation.isShowing()
			&& presentation.getDisplay().getDisplayId() == d.getDisplayId()) {
			if (reload) {
				relay.reset();
				presentation.reload();
			}
			return true;
		}
		// When moving to another display, the old screen is torn down and commands wait for the
		// new page's hello.
		dismiss();
		relay.reset();
		try {
			CustomerPresentation p = new CustomerPresentation(activity, d, getBridge(),
				msg -> TelvarioDisplayPlugin.this.onScreenMessage(msg));
			// The listener captures p, so a late dismissal of a replaced presentation can be told
			// apart.
			p.setOnDismissListener(ignored -> onDismissedByAndroid(p));
			p.show();
			// This is assigned only after show succeeds. On an exception presentation stays null,
			// since dismiss cleared it.
			presentation = p;
			return true;
		} catch (RuntimeException e) {
			Log.w(TAG, "the customer screen could not be shown", e);
			return false;
		}
	}

	private void dismiss() {
		// The field is cleared before p.dismiss(), so onDismissedByAndroid sees a mismatch and
		// schedules no re-show.
		CustomerPresentation p = presentation;
		presentation = null;
		if (p != null) {
			try {
				p.dismiss();
			} catch (RuntimeException e) {
				Log.w(TAG, "dismiss failed", e);
			}
		}
		relay.reset();
	}

	private void onDismissedByAndroid(CustomerPresentation p) {

		if (presentation != p) {
			return; // torn down by us or already replaced
		}
		// Only an Android-initiated dismissal reaches this point.
		presentation = null;
		relay.reset();
		emitStatus();
		// Try to bring the screen back on the next turn of the main loop.
		main.post(() -> {
			if (wantShown && !isShowing()) {
				if (showOn(findDisplay(), false)) {
					emitStatus();
				}
			}
		});
	}

	private boolean isShowing() {
		return presentation != null && presentation.isShowing();
	}

	private void emitStatus() {
		notifyListeners("display", status());
	}

	private JSObject status() {

		Display d = findDisplay();
		JSObject obj = new JSObject();
		obj.put("available", d != null);
		obj.put("showing", presentation != null && presentation.isShowing());
		if (d != null) {
			Point size = new Point();
			d.getRealSize(size);
			obj.put("width", size.x);
			obj.put("height", size.y);
			obj.put("name", d.getName());
		}
		return obj;
	}
}
