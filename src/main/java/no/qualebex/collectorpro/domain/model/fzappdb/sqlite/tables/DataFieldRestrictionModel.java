/*
 * Describes the row shape of the DataFieldRestriction table for BaseModel. The constructor passes
 * the Holder class, a Holder wraps an int Qtype and one RowDataEntity, and RowDataEntity names the
 * table and marks seven int columns. DataFieldRestriction builds a Collection of these Holders as
 * its Gson type before calling dataBaseSync.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.BaseModel;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Column;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Table;

public class DataFieldRestrictionModel extends BaseModel {
    public DataFieldRestrictionModel(Context context) {
        // Holder.class is the type given to BaseModel, the same class DataFieldRestriction uses as
        // its collection element type.
        super(context, DataFieldRestrictionModel.Holder.class);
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

        /**
         * Parameter and field share the name RowData, so this. is needed; a bare RowData = RowData
         * would leave the field unchanged.
         */
        public void setRowData(RowDataEntity RowData) {
            this.RowData = RowData;
        }

        /**
         * The annotation string names the table; every column below is an int, with no String
         * column.
         */
        @Table("DataFieldRestriction")
        public class RowDataEntity {

            /**
             * _id is declared first, but its getter and setter sit at the end of the class; the
             * accessors do not follow field order.
             */
            @Column
            private int _id;

            @Column
            private int RoleId;

            @Column
            private int DataFieldId;

            @Column
            private int DataFieldTypeId;

            /**
             * ItemId, ObjectTypeId and FunctionId are plain ints; an unset one holds zero, since
             * Java initializes int fields to zero.
             */
            @Column
            private int ItemId;

            @Column
            private int ObjectTypeId;

            @Column
            private int FunctionId;

            /**
             * @return The RoleId
             */
            public int getRoleId() {
                return RoleId;
            }

            /**
             * @param RoleId The RoleId
             */
            public void setRoleId(int RoleId) {
                this.RoleId = RoleId;
            }

            /**
             * @return The DataFieldId
             */
            public int getDataFieldId() {
                return DataFieldId;
            }

            /**
             * @param DataFieldId The DataFieldId
             */
            public void setDataFieldId(int DataFieldId) {
                this.DataFieldId = DataFieldId;
            }

            /**
             * @return The DataFieldTypeId
             */
            public int getDataFieldTypeId() {
                return DataFieldTypeId;
            }

            /**
             * @param dataFieldTypeId The DataFieldTypeId
             */
            public void setDataFieldTypeId(int dataFieldTypeId) {
                // The lowercase parameter lets the bare DataFieldTypeId name the field; the
                // uppercase setters above use this. for the same effect.
                DataFieldTypeId = dataFieldTypeId;
            }

            /**
             * @return The ObjectTypeId
             */
            public int getObjectTypeId() {
                return ObjectTypeId;
            }

            /**
             * @param objectTypeId The ObjectTypeId
             */
            public void setObjectTypeId(int objectTypeId) {
                ObjectTypeId = objectTypeId;
            }

            /**
             * @return The ItemId
             */
            public int getItemId() {
                return ItemId;
            }

            /**
             * @param ItemId The ItemId
             */
            public void setItemId(int ItemId) {
                this.ItemId = ItemId;
            }

            /**
             * @return The FunctionId
             */
            public int getFunctionId() {
                return FunctionId;
            }

            /**
             * @param FunctionId The FunctionId
             */
            public void setFunctionId(int FunctionId) {
                this.FunctionId = FunctionId;
            }

            /**
             * @return The _id
             */
            public int get_id() {
                return _id;
            }

            /**
             * @param _id The _id
             */
            public void set_id(int _id) {
                this._id = _id;
            }
        }
    }
}
