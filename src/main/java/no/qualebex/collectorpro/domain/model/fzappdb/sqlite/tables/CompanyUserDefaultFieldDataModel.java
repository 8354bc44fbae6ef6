/*
 * Describes the CompanyUserDefaultFieldData table for BaseModel. Each Holder pairs a Qtype change
 * code with a RowDataEntity whose @Column fields _id, FormId, DataFieldId and Value become the
 * table's columns.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.BaseModel;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Column;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Table;

@SuppressWarnings("unused")
public class CompanyUserDefaultFieldDataModel extends BaseModel {

    public CompanyUserDefaultFieldDataModel(Context context) {
        super(context, Holder.class);
    }

    /**
     * BaseModel finds RowDataEntity as the nested class Holder$RowDataEntity and calls getQtype
     * and getRowData by name, so the class and getter names must stay as they are.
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

        @Table("CompanyUserDefaultFieldData")
        @SuppressWarnings("WeakerAccess")
        public class RowDataEntity {

            /**
             * deleteRow and updateRow need _id, since they match rows on it through get_id.
             */
            @Column
            private int _id;
            /**
             * The three int fields become INTEGER columns and Value becomes a TEXT column; a null
             * Value is stored as NULL.
             */
            @Column
            private int FormId;
            @Column
            private int DataFieldId;
            @Column
            private String Value;

            public int getFormId() {
                return FormId;
            }

            public void setFormId(int formId) {
                FormId = formId;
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

            public int get_id() {
                return _id;
            }

            public void set_id(int _id) {
                this._id = _id;
            }


        }
    }
}
