/*
 * Syncs the DataFieldAttribute table from a JSON string. It builds a DataFieldAttributeModel,
 * binds the Gson type for a Collection of its Holder items, and then applies the parsed changes in
 * one transaction.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.UpdateExecuter;

public class DataFieldAttribute implements UpdateExecuter.IUpdate {

    @Override
    public void updateData(String jsonData, Context context) {
        DataFieldAttributeModel dataFieldAttributeModel = new DataFieldAttributeModel(context);
        Type type = new TypeToken<Collection<DataFieldAttributeModel.Holder>>() {
        }.getType();

        dataFieldAttributeModel.bindGson(type);
        dataFieldAttributeModel.dataBaseSync(jsonData);
    }
}
