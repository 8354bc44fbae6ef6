/*
 * Handles one MobileDataFieldSetting update. updateData builds a MobileDataFieldSettingModel on
 * the given Context, binds the Gson type Collection<MobileDataFieldSettingModel.Holder>, and then
 * passes the JSON string to dataBaseSync.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.Collection;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.UpdateExecuter;

public class MobileDataFieldSetting implements UpdateExecuter.IUpdate {

    @Override
    public void updateData(String json, Context context) {
        MobileDataFieldSettingModel publicHoliday = new MobileDataFieldSettingModel(context);
        publicHoliday.bindGson(new TypeToken<Collection<MobileDataFieldSettingModel.Holder>>() {}.getType());
        publicHoliday.dataBaseSync(json);
    }
}
