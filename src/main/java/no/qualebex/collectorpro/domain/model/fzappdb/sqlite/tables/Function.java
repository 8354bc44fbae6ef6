/*
 * Same flow for the Functions table: a fresh FunctionModel per call, bound to the holder
 * collection type before dataBaseSync receives tableData.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.UpdateExecuter;

public class Function implements UpdateExecuter.IUpdate {
        @Override
        public void updateData(String tableData, Context context) {

            final FunctionModel model = new FunctionModel(context);

            // The {} subclass lets Gson read the full generic type at runtime.
            Type holderListType = new TypeToken<Collection<FunctionModel.Holder>>(){}.getType();

            model.bindGson(holderListType);

            model.dataBaseSync(tableData);
        }
}
