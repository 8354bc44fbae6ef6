/*
 * Syncs the CompanyUserDefaultFieldData table from a JSON string. It builds the model, binds the
 * Gson type for a Collection of Holder items, and then runs the transactional sync; bindGson must
 * come first.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.UpdateExecuter;

public class CompanyUserDefaultFieldData implements UpdateExecuter.IUpdate {

    @Override
    public void updateData(String jsonData, Context context) {
        CompanyUserDefaultFieldDataModel model = new CompanyUserDefaultFieldDataModel(context);

        Type type = new TypeToken<Collection<CompanyUserDefaultFieldDataModel.Holder>>() {
        }.getType();

        model.bindGson(type);

        model.dataBaseSync(jsonData);
    }
}
