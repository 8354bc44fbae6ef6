/*
 * A command handler that runs a system check through the SystemSync it was given.
 */
package no.qualebex.collectorpro.pushnotification.cmd;

import no.qualebex.collectorpro.domain.datasync.systemsync.SystemSync;

import org.json.JSONObject;

public class SystemUpdate {
	private String TAG = "CMD-SystemUpdate";
	private SystemSync systemSync;

	public SystemUpdate(SystemSync systemSync) {
		this.systemSync = systemSync;
	}

	/**
	 * Ignores the JSON argument and always passes false to checkSystem.
	 */
	public void checkUpdate(JSONObject arg) {
		systemSync.checkSystem(false);
	}
}
