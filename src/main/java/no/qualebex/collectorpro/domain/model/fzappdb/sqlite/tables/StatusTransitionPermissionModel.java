/*
 * Gives BaseModel the StatusTransitionPermission row layout. The constructor passes Holder.class.
 * A Holder carries a Qtype and one RowDataEntity, marked @Table("StatusTransitionPermission"),
 * which has four @Column ints: FunctionId, TransitionId, RoleId and _id, each with a getter and
 * setter.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.BaseModel;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Column;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Table;

public class StatusTransitionPermissionModel extends BaseModel {
    public StatusTransitionPermissionModel(Context context) {
        // Holder.class matches the element type that StatusTransitionPermission binds in its
        // TypeToken.
        super(context, Holder.class);
    }

    public class Holder {
        private int Qtype;
        private RowDataEntity RowData;

        public int getQtype() {
            return Qtype;
        }

        public void setQtype(int Qtype) {
            this.Qtype = Qtype;
        }

        public RowDataEntity getRowData() {
            return RowData;
        }

        public void setRowData(RowDataEntity RowData) {
            this.RowData = RowData;
        }

        @Table("StatusTransitionPermission")
        public class RowDataEntity {
            @Column
            private int FunctionId;
            /**
             * TransitionId is an int kept as set; the entity itself does not look it up in
             * StatusTransition.
             */
            @Column
            private int TransitionId;
            @Column
            private int RoleId;
            @Column
            private int _id;

            public int getFunctionId() {
                return FunctionId;
            }

            public void setFunctionId(int FunctionId) {
                this.FunctionId = FunctionId;
            }

            public int getTransitionId() {
                return TransitionId;
            }

            public void setTransitionId(int TransitionId) {
                this.TransitionId = TransitionId;
            }

            public int getRoleId() {
                return RoleId;
            }

            public void setRoleId(int RoleId) {
                this.RoleId = RoleId;
            }

            public int get_id() {
                return _id;
            }

            public void set_id(int _id) {
                this._id = _id;
            }
        }
    }
}
