/*
 * Runs a StatusTransitionPermission update. updateData makes a StatusTransitionPermissionModel on
 * the Context and binds the Gson TypeToken for Collection<StatusTransitionPermissionModel.Holder>,
 * whose anonymous subclass keeps that generic type at run time. It then passes the JSON to
 * dataBaseSync.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.Collection;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.UpdateExecuter;

public class StatusTransitionPermission implements UpdateExecuter.IUpdate {

    @Override
    public void updateData(String json, Context context) {
        StatusTransitionPermissionModel publicHoliday = new StatusTransitionPermissionModel(context);
        publicHoliday.bindGson(new TypeToken<Collection<StatusTransitionPermissionModel.Holder>>() {
        }.getType());
        publicHoliday.dataBaseSync(json);
    }


}
