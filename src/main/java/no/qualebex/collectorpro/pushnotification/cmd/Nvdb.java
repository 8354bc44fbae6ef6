/*
 * A command handler that asks RoadDbUpdateIntentService to check for updates, using the context it
 * was built with.
 */
package no.qualebex.collectorpro.pushnotification.cmd;

import android.content.Context;

import no.qualebex.collectorpro.domain.datasync.nvdb.RoadDbUpdateIntentService;

import org.json.JSONObject;

public class Nvdb {
	private String TAG = "CMD-NVDBUpdate";
	private Context ctx;

	public Nvdb(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Ignores the JSON argument; only the stored context is passed on.
	 */
	public void checkUpdate(JSONObject arg) {
		RoadDbUpdateIntentService.checkUpdate(ctx);
	}
}
