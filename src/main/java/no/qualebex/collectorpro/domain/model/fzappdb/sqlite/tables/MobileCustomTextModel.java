/*
 * Describes the shape of one MobileCustomText record for the shared model layer. The constructor
 * hands the Holder class to BaseModel. A Holder pairs a Qtype number with one RowDataEntity, and
 * that entity carries the @Table name and the @Column fields Key, Value and _id. The class adds no
 * logic of its own.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.BaseModel;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Column;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Table;

public class MobileCustomTextModel extends BaseModel{
    public MobileCustomTextModel(Context context) {
        // Holder.class is passed rather than RowDataEntity.class, so BaseModel is given the
        // wrapper type that holds both Qtype and RowData.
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

        /**
         * Key and Value are Strings and stay null until set, while _id defaults to 0. Nothing here
         * checks or trims any of them.
         */
        @Table("MobileCustomText")
        public class RowDataEntity {
            @Column
            private String Key;
            @Column
            private String Value;
            @Column
            private int _id;

            public String getKey() {
                return Key;
            }

            public void setKey(String Key) {
                this.Key = Key;
            }

            public String getValue() {
                return Value;
            }

            public void setValue(String Value) {
                this.Value = Value;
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
