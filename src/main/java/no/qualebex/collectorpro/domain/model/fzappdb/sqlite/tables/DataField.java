/*
 * Syncs the DataField table from a JSON string. It builds a DataFieldModel, binds the Gson type
 * for a Collection of its Holder items, and then applies the parsed changes.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.UpdateExecuter;

public class DataField implements UpdateExecuter.IUpdate {

    @Override
    public void updateData(String jsonData, Context context) {
        DataFieldModel dataFieldModel = new DataFieldModel(context);
        Type type = new TypeToken<Collection<DataFieldModel.Holder>>() {
        }.getType();

        dataFieldModel.bindGson(type);
        dataFieldModel.dataBaseSync(jsonData);
    }
}
