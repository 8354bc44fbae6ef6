/*
 * Applies a WorkFlowStatus update in order. A WorkFlowStatusModel is built from the Context, given
 * the Gson type Collection<WorkFlowStatusModel.Holder> through bindGson, and then given the JSON
 * string through dataBaseSync.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.Collection;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.UpdateExecuter;

public class WorkFlowStatus implements UpdateExecuter.IUpdate {

    @Override
    public void updateData(String json, Context context) {
        WorkFlowStatusModel publicHoliday = new WorkFlowStatusModel(context);
        publicHoliday.bindGson(new TypeToken<Collection<WorkFlowStatusModel.Holder>>() {
        }.getType());
        publicHoliday.dataBaseSync(json);
    }


}
