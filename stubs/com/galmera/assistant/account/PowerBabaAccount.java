/* Stand-in for the PowerBaba account sign-in service, which can't be had here: no account service exists, so every activation is refused. */
package com.galmera.assistant.account;

import android.content.Context;

public class PowerBabaAccount {

	/**
	 * Asks the PowerBaba account service to activate Panda. Returns true only when the service
	 * accepts; this stand-in never does.
	 */
	public static boolean activate(Context context) {
		return false;
	}
}
