package com.eltanor.sdk;

import java.util.TimerTask;

/**
 * The timer task that is called to invalidate a session.
 */
final class SessionTimerTask extends TimerTask {

	@Override
	public final void run() {
		// Runs on the Timer's own thread. Posting moves closeSession onto the handler's Looper
		// thread.
		SessionManager.handler.post( SessionManager.sessionCloseTask );
	}

}
