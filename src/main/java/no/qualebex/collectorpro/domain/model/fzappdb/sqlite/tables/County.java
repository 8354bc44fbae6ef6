/*
 * Syncs the County table from a JSON string. It builds a CountyModel, binds the Gson type for a
 * Collection of Holder items, and applies the parsed changes in one transaction.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.UpdateExecuter;

public class County implements UpdateExecuter.IUpdate {

    @Override
    public void updateData(String jsonData, Context context) {
        CountyModel model = new CountyModel(context);
        Type type = new TypeToken<Collection<CountyModel.Holder>>() {
        }.getType();

        model.bindGson(type);
        model.dataBaseSync(jsonData);

    }
}
