/*
 * A Handler tied to the Looper of the constructing thread, so it must be made on a thread that has
 * called Looper.prepare.
 */
package com.quanovel.lib.core.newapi;

import android.os.Handler;

/**
 * A Handler on the looper of the thread that makes it.
 */
abstract class PausableHandler extends Handler {

	@SuppressWarnings("deprecation")
	PausableHandler() {
		super();
	}
}
