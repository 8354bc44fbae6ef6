/*
 * Loads one batch of DataFieldRestriction rows: updateData builds a new model per call, binds it
 * to the holder collection type, then passes the text to dataBaseSync.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.UpdateExecuter;

public class DataFieldRestriction implements UpdateExecuter.IUpdate {
    @Override
    public void updateData(String tableData, Context context) {

        final DataFieldRestrictionModel model = new DataFieldRestrictionModel(context);

        // The empty anonymous subclass keeps Collection<Holder> past type erasure.
        Type holderListType = new TypeToken<Collection<DataFieldRestrictionModel.Holder>>() {
        }.getType();

        model.bindGson(holderListType);

        model.dataBaseSync(tableData);
    }
}
