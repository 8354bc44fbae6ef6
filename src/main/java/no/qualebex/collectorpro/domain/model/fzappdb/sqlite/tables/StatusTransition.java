/*
 * Applies a StatusTransition update in three steps. It builds a StatusTransitionModel on the
 * Context, binds the Gson type for a Collection of its Holder, and then passes the JSON string to
 * dataBaseSync.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.Collection;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.UpdateExecuter;

public class StatusTransition implements UpdateExecuter.IUpdate {

    @Override
    public void updateData(String json, Context context) {
        StatusTransitionModel publicHoliday = new StatusTransitionModel(context);
        publicHoliday.bindGson(new TypeToken<Collection<StatusTransitionModel.Holder>>() {
        }.getType());
        publicHoliday.dataBaseSync(json);
    }


}
