/*
 * Maps ObjectPermission rows for BaseModel. The constructor passes Holder.class up. A Holder
 * couples a Qtype number with one RowDataEntity, marked @Table("ObjectPermission"), which holds
 * RoleId, PermissionValue, ObjectTypeId, ObjectCategoryId and _id as @Column ints with plain
 * accessors.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.BaseModel;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Column;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Table;

public class ObjectPermissionModel extends BaseModel {
    public ObjectPermissionModel(Context context) {
        // The Context goes straight to BaseModel; this class keeps no reference to it itself.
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
         * Every column in this table is an int, so an unset field reads as 0 rather than null.
         */
        @Table("ObjectPermission")
        public class RowDataEntity {
            @Column
            private int RoleId;
            /**
             * PermissionValue is a plain int with no range or mask applied here, and callers get
             * back exactly what was set.
             */
            @Column
            private int PermissionValue;
            @Column
            private int ObjectTypeId;
            @Column
            private int ObjectCategoryId;
            @Column
            private int _id;

            public int getRoleId() {
                return RoleId;
            }

            public void setRoleId(int RoleId) {
                this.RoleId = RoleId;
            }

            public int getPermissionValue() {
                return PermissionValue;
            }

            public void setPermissionValue(int PermissionValue) {
                this.PermissionValue = PermissionValue;
            }

            public int getObjectTypeId() {
                return ObjectTypeId;
            }

            public void setObjectTypeId(int ObjectTypeId) {
                this.ObjectTypeId = ObjectTypeId;
            }

            public int getObjectCategoryId() {
                return ObjectCategoryId;
            }

            public void setObjectCategoryId(int ObjectCategoryId) {
                this.ObjectCategoryId = ObjectCategoryId;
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
