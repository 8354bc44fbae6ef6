/*
 * Applies an ObjectPermission update. updateData creates an ObjectPermissionModel from the
 * Context, binds a Gson TypeToken that keeps the generic type
 * Collection<ObjectPermissionModel.Holder>, and hands the raw JSON to dataBaseSync.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.Collection;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.UpdateExecuter;

public class ObjectPermission implements UpdateExecuter.IUpdate {
    @Override
    public void updateData(String json, Context context) {
        ObjectPermissionModel objectPermission = new ObjectPermissionModel(context);
        objectPermission.bindGson(new TypeToken<Collection<ObjectPermissionModel.Holder>>() {}.getType());
        objectPermission.dataBaseSync(json);
    }
}
