/*
 * Holds the StatusTransition row layout used by BaseModel. Holder.class goes to the base
 * constructor. Each Holder pairs a Qtype with one RowDataEntity, whose @Table("StatusTransition")
 * class lists TransitionFrom, TransitionTo, WorkFlowId and _id as ints and Name as a String, all
 * marked @Column.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.BaseModel;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Column;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Table;

public class StatusTransitionModel extends BaseModel {
    public StatusTransitionModel(Context context) {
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

        @Table("StatusTransition")
        public class RowDataEntity {
            /**
             * TransitionFrom and TransitionTo are independent ints. Nothing here ties them to each
             * other or checks their values.
             */
            @Column
            private int TransitionFrom;
            @Column
            private int TransitionTo;
            @Column
            private int WorkFlowId;
            @Column
            private int _id;

            @Column
            private String Name;

            public int getTransitionFrom() {
                return TransitionFrom;
            }

            public void setTransitionFrom(int TransitionFrom) {
                this.TransitionFrom = TransitionFrom;
            }

            public int getTransitionTo() {
                return TransitionTo;
            }

            public void setTransitionTo(int TransitionTo) {
                this.TransitionTo = TransitionTo;
            }

            public int getWorkFlowId() {
                return WorkFlowId;
            }

            public void setWorkFlowId(int WorkFlowId) {
                this.WorkFlowId = WorkFlowId;
            }

            public int get_id() {
                return _id;
            }

            public void set_id(int _id) {
                this._id = _id;
            }

            public String getName() {
                return Name;
            }

            /**
             * The parameter is the lower-case name, so the plain assignment reaches the field Name
             * without needing this.
             */
            public void setName(String name) {
                Name = name;
            }
        }
    }
}
