/*
 * Hands tableData to MobileCustomTextModel in the same order as the other updaters: create the
 * model, bind the holder collection type, then call dataBaseSync.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.UpdateExecuter;

public class MobileCustomText implements UpdateExecuter.IUpdate {
        @Override
        public void updateData(String tableData, Context context) {

            final MobileCustomTextModel model = new MobileCustomTextModel(context);

            // The anonymous {} subclass is what lets the generic type survive erasure.
            Type holderListType = new TypeToken<Collection<MobileCustomTextModel.Holder>>(){}.getType();

            model.bindGson(holderListType);

            model.dataBaseSync(tableData);
        }
}
