/*
 * Describes the row shape of the DataFieldListItem table for the BaseModel machinery. The
 * constructor passes the Holder class to BaseModel. Each Holder pairs an int Qtype with one
 * RowDataEntity, and the RowDataEntity carries the table name and the @Column-marked fields.
 * Holder and RowDataEntity are non-static inner classes, so building one by hand needs an
 * enclosing instance, as in model.new Holder() and then holder.new RowDataEntity().
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.BaseModel;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Column;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Table;

public class DataFieldListItemModel extends BaseModel {
    public DataFieldListItemModel(Context context) {
        // The class passed here is the outer Holder, not the annotated RowDataEntity; the @Table
        // name sits one level down, on RowDataEntity.
        super(context, DataFieldListItemModel.Holder.class);
    }

    public class Holder {

        private int Qtype;
        private RowDataEntity RowData;

        public int getQtype() {
            return Qtype;
        }

        /**
         * The parameter has the same name as the field, so this. is what makes the assignment
         * reach the field; without it the parameter would be assigned to itself.
         */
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
         * The string in the annotation, not the class name, names the table; RowDataEntity is the
         * same class name in every model of this package.
         */
        @Table("DataFieldListItem")
        public class RowDataEntity {

            @Column
            private int _id;

            @Column
            private int DataFieldId;

            @Column
            private String Value;

            @Column
            private int Position;

            /**
             * ParentId and HasChild are plain ints; nothing here checks a relation between rows,
             * and an unset int reads as zero.
             */
            @Column
            private int ParentId;

            @Column
            private int HasChild;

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
             * @return The Value
             */
            public String getValue() {
                return Value;
            }

            /**
             * @param Value The Value
             */
            public void setValue(String Value) {
                this.Value = Value;
            }

            /**
             * @return The Position
             */
            public int getPosition() {
                return Position;
            }

            /**
             * @param Position The Position
             */
            public void setPosition(int Position) {
                this.Position = Position;
            }

            /**
             * @return The ParentId
             */
            public int getParentId() {
                return ParentId;
            }

            /**
             * @param ParentId The ParentId
             */
            public void setParentId(int ParentId) {
                this.ParentId = ParentId;
            }

            /**
             * @return The HasChild
             */
            public int getHasChild() {
                return HasChild;
            }

            /**
             * @param HasChild The HasChild
             */
            public void setHasChild(int HasChild) {
                this.HasChild = HasChild;
            }
        }
    }


}
