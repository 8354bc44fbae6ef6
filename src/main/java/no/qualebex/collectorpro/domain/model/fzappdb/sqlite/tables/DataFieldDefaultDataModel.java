/*
 * Describes the DataFieldDefaultData table for BaseModel. Each Holder pairs a Qtype change code
 * with a RowDataEntity whose @Column fields _id, DataFieldId, FunctionId, IsVisible and
 * DefaultValue become the table's columns.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.BaseModel;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Column;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Table;

@SuppressWarnings("unused")
public class DataFieldDefaultDataModel extends BaseModel {

    public DataFieldDefaultDataModel(Context context) {
        super(context, Holder.class);
    }

    /**
     * BaseModel finds Holder$RowDataEntity by name and calls getQtype and getRowData reflectively,
     * so these names must stay as they are.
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

        @Table("DataFieldDefaultData")
        public class RowDataEntity {
            /**
             * deleteRow and updateRow match rows on _id through get_id, so every row needs it.
             */
            @Column
            private int _id;
            @Column
            private int DataFieldId;
            @Column
            private int FunctionId;
            /**
             * IsVisible is declared int, so it becomes an INTEGER column bound with the number
             * given, read through getIsVisible.
             */
            @Column
            private int IsVisible;
            /**
             * Becomes a TEXT column; a null DefaultValue is inserted as NULL because bindings are
             * cleared before each row.
             */
            @Column
            private String DefaultValue;

            public int getFunctionId() {
                return FunctionId;
            }

            public void setFunctionId(int functionId) {
                FunctionId = functionId;
            }

            public int getIsVisible() {
                return IsVisible;
            }

            public void setIsVisible(int isVisible) {
                IsVisible = isVisible;
            }

            public String getDefaultValue() {
                return DefaultValue;
            }

            public void setDefaultValue(String defaultValue) {
                DefaultValue = defaultValue;
            }

            public int getDataFieldId() {
                return DataFieldId;
            }

            public void setDataFieldId(int dataFieldId) {
                DataFieldId = dataFieldId;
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
