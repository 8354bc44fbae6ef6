/*
 * Describes the row shape of the LinkedObjectFields table. The constructor passes Holder.class to
 * BaseModel, a Holder wraps an int Qtype and one RowDataEntity, and RowDataEntity carries three
 * int columns pairing an ObjectFieldId with a LinkedObjectFieldId. The LinkedObjectFields updater
 * binds a Collection of these Holders before dataBaseSync.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.BaseModel;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Column;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Table;

public class LinkedObjectFieldsModel extends BaseModel {
    public LinkedObjectFieldsModel(Context context) {
        super(context, LinkedObjectFieldsModel.Holder.class);
    }

    public class Holder {


        private int Qtype;

        private RowDataEntity RowData;

        public void setQtype(int qtype) {
            // The lowercase parameter lets the bare field name be used without this.
            Qtype = qtype;
        }

        public void setRowData(RowDataEntity rowData) {
            RowData = rowData;
        }

        public int getQtype() {
            return Qtype;
        }

        public RowDataEntity getRowData() {
            return RowData;
        }

        /**
         * The string matches the model's name stem, unlike FunctionModel, whose table is
         * Functions.
         */
        @Table("LinkedObjectFields")
        public class RowDataEntity {

            @Column
            private int _id;

            /**
             * Both ids are ints, with no check that they differ or point at existing rows; unset
             * ones read as zero.
             */
            @Column
            private int ObjectFieldId;

            @Column
            private int LinkedObjectFieldId;



            /**
             * @param _id The _id
             */
            public void set_id(int _id) {
                this._id = _id;
            }

            /**
             * @return The _id
             */
            public int get_id() {
                return _id;
            }

            /**
             * @param objectFieldId The ObjectFieldId
             */
            public void setObjectFieldId(int objectFieldId) {
                ObjectFieldId = objectFieldId;
            }

            /**
             * @return The ObjectFieldId
             */
            public int getObjectFieldId() {
                return ObjectFieldId;
            }

            /**
             * @param linkedObjectFieldId The LinkedObjectFieldId
             */
            public void setLinkedObjectFieldId(int linkedObjectFieldId) {
                LinkedObjectFieldId = linkedObjectFieldId;
            }

            /**
             * @return The LinkedObjectFieldId
             */
            public int getLinkedObjectFieldId() {
                return LinkedObjectFieldId;
            }
        }
    }
}
