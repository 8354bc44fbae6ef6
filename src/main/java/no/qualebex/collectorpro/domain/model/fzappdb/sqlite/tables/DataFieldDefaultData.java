/*
 * Syncs the DataFieldDefaultData table from a JSON string. It builds its model, binds the Gson
 * type for a Collection of Holder items, and then applies the parsed changes; bindGson must come
 * first.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.UpdateExecuter;

public class DataFieldDefaultData implements UpdateExecuter.IUpdate {

    @Override
    public void updateData(String jsonData, Context context) {
        DataFieldDefaultDataModel model = new DataFieldDefaultDataModel(context);
        Type type = new TypeToken<Collection<DataFieldDefaultDataModel.Holder>>() {
        }.getType();

        model.bindGson(type);

        model.dataBaseSync(jsonData);
    }
}
