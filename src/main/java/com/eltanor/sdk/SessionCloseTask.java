package com.eltanor.sdk;

/**
 * Runnable implementation for handling session close.
 */
final class SessionCloseTask implements Runnable {

	@Override
	public final void run() {
		// Runs on the handler's thread because SessionTimerTask posts it there.
		SessionManager.closeSession();
	}
	
}
