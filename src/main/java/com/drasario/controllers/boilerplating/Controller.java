package com.drasario.controllers.boilerplating;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every controller: views send requests with handleMessage and receive replies on the
 * Handlers they registered with addOutboxHandler. Replies may be sent from any thread.
 */
public abstract class Controller implements ControllerState
{
	private final List<Handler> outboxHandlers = new ArrayList<Handler>();

	public Controller() {
	}

	@Override
	public abstract boolean handleMessage(int what, Object data);

	@Override
	public boolean handleMessage(int what) {
		return handleMessage(what, null);
	}

	@Override
	public void dispose() {
		synchronized (outboxHandlers) {
			outboxHandlers.clear();
		}
	}

	public final void addOutboxHandler(Handler handler) {
		synchronized (outboxHandlers) {
			outboxHandlers.add(handler);
		}
	}

	protected final void notifyOutboxHandlers(int what, int arg1, int arg2, Object obj) {
		List<Handler> handlers;
		synchronized (outboxHandlers) {
			handlers = new ArrayList<Handler>(outboxHandlers);
		}
		for (Handler handler : handlers) {
			handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
		}
	}
}
