/*
 * Handles user-related commands: logging the user out, or starting a permission check on the
 * injected PermissionSync.
 */
package no.qualebex.collectorpro.pushnotification.cmd;

import android.content.Context;

import no.qualebex.collectorpro.domain.datasync.permissionsync.PermissionSync;
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth;
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig;

import org.json.JSONObject;

public class User {
	Context ctx;
	PermissionSync permissionSync;


	public User(Context ctx, PermissionSync permissionSync){
		this.ctx = ctx;
		this.permissionSync = permissionSync;
	}

	public void serverKickOut(JSONObject arg) {
		new Auth(ctx).logout();
	}

	/**
	 * Sets the stored PermissionMetaVersion to -1 before it calls checkPermissions, so the check
	 * runs with that reset value and not the version stored before.
	 */
	public void roleChanged(JSONObject arg) {
		RunTimeConfig rConf = new RunTimeConfig(ctx, RunTimeConfig.CONFIG_TYPE_RUNTIME);
		rConf.setInt("PermissionMetaVersion", -1);
		permissionSync.checkPermissions(false);
	}

	/**
	 * Unlike roleChanged, leaves the stored PermissionMetaVersion as it is and only runs the
	 * check.
	 */
	public void roleUpdated(JSONObject arg) {
		permissionSync.checkPermissions(false);
	}

}
