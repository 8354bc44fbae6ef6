/*
 * Pairs an IUpdate implementation with a Context and forwards each incoming data string to it, so
 * callers can run any table's sync through one type.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel;

import android.content.Context;

public class UpdateExecuter {

    private IUpdate update;
    private Context context;

    public UpdateExecuter(IUpdate update, Context context) {
        this.update = update;
        this.context = context;
    }

    public void executeUpdate(String data) throws NoSuchFieldException {
       update.updateData(data,context);
    }

    public interface IUpdate {
        void updateData(String data, Context context) throws  NoSuchFieldException;
    }
}
