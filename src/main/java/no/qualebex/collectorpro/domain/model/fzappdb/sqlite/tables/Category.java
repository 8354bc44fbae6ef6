/*
 * Syncs the Category table from a JSON string. It builds a CategoryModel, gives it the Gson type
 * for a Collection of Holder items, and then applies the parsed changes.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.UpdateExecuter;

public class Category implements UpdateExecuter.IUpdate {

    @Override
    public void updateData(String jsonData, Context context) {

        CategoryModel categoryModel = new CategoryModel(context);
        Type type = new TypeToken<Collection<CategoryModel.Holder>>() {
        }.getType();

        categoryModel.bindGson(type);

        categoryModel.dataBaseSync(jsonData);

    }
}
