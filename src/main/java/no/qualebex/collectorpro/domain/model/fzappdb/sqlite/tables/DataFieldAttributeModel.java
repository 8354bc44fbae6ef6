/*
 * Describes the DataFieldAttribute table for BaseModel. Each Holder pairs a Qtype change code with
 * a RowDataEntity whose @Column fields _id, DataFieldId, DataFieldAttributeKey and Value become
 * the table's columns.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.BaseModel;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Column;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Table;

@SuppressWarnings("unused")
public class DataFieldAttributeModel extends BaseModel {

    public DataFieldAttributeModel(Context context) {
        super(context, Holder.class);
    }

    /**
     * BaseModel resolves the nested class Holder$RowDataEntity by name and calls getQtype and
     * getRowData reflectively, so renaming the class or these getters breaks syncing.
     */
    @SuppressWarnings("WeakerAccess")
    public class Holder {


        private int Qtype;
        private RowDataEntity RowData;

        public int getQtype() {
            return Qtype;
        }

        public void setQtype(int qtype) {
            Qtype = qtype;
        }

        public RowDataEntity getRowData() {
            return RowData;
        }

        public void setRowData(RowDataEntity rowData) {
            RowData = rowData;
        }

        @Table("DataFieldAttribute")
        @SuppressWarnings({"WeakerAccess"})
        public class RowDataEntity {
            // Needed by deleteRow and updateRow, which match stored rows on it through get_id.
            @Column
            private int _id;

            // Each column is read through "get" plus its field name, e.g.
            // getDataFieldAttributeKey. The int fields become INTEGER columns and Value becomes a
            // TEXT column, which stays NULL when null.
            @Column
            private int DataFieldId;
            @Column
            private int DataFieldAttributeKey;
            @Column
            private String Value;


            public int get_id() {
                return _id;
            }

            public void set_id(int _id) {
                this._id = _id;
            }

            public int getDataFieldAttributeKey() {
                return DataFieldAttributeKey;
            }

            public void setDataFieldAttributeKey(int dataFieldAttributeKey) {
                DataFieldAttributeKey = dataFieldAttributeKey;
            }

            public int getDataFieldId() {
                return DataFieldId;
            }

            public void setDataFieldId(int dataFieldId) {
                DataFieldId = dataFieldId;
            }

            public String getValue() {
                return Value;
            }

            public void setValue(String value) {
                Value = value;
            }
        }

    }


}
