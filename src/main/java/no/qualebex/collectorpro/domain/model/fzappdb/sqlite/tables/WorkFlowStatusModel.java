/*
 * Declares the WorkFlowStatus row layout for BaseModel. The constructor hands Holder.class up.
 * Each Holder pairs a Qtype number with one RowDataEntity, marked @Table("WorkFlowStatus"), which
 * holds WorkFlowId, Number and _id as ints and Name and ColorCode as Strings, all @Column fields
 * with plain accessors.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.BaseModel;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Column;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Table;

public class WorkFlowStatusModel extends BaseModel {

    public WorkFlowStatusModel(Context context) {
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

        @Table("WorkFlowStatus")
        public class RowDataEntity {
            @Column
            private int WorkFlowId;
            /**
             * Number is an ordinary int field, separate from _id; both default to 0.
             */
            @Column
            private int Number;
            @Column
            private String Name;
            /**
             * ColorCode is kept as an unparsed String. No format is checked here, and it is null
             * until set.
             */
            @Column
            private String ColorCode;
            @Column
            private int _id;

            public int getWorkFlowId() {
                return WorkFlowId;
            }

            public void setWorkFlowId(int WorkFlowId) {
                this.WorkFlowId = WorkFlowId;
            }

            public int getNumber() {
                return Number;
            }

            public void setNumber(int Number) {
                this.Number = Number;
            }

            public String getName() {
                return Name;
            }

            public void setName(String Name) {
                this.Name = Name;
            }

            public String getColorCode() {
                return ColorCode;
            }

            public void setColorCode(String ColorCode) {
                this.ColorCode = ColorCode;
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
