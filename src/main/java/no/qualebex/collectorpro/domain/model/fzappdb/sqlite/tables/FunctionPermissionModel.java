/*
 * Describes the row shape of the FunctionPermission table for BaseModel. The constructor passes
 * Holder.class, a Holder wraps an int Qtype and one RowDataEntity, and RowDataEntity holds five
 * int columns plus a list of DataFieldRolePermission entries. The FunctionPermission updater uses
 * a Collection of these Holders as its Gson type before dataBaseSync.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import java.util.List;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.BaseModel;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Column;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Table;

public class FunctionPermissionModel extends BaseModel {
    public FunctionPermissionModel(Context context) {
        super(context, FunctionPermissionModel.Holder.class);
    }

    public class Holder {

        private int Qtype;
        /**
         * RowData stays null until setRowData or a deserializer fills it.
         */
        private RowDataEntity RowData;

        public int getQtype() {
            return Qtype;
        }

        public void setQtype(int Qtype) {
            // this. is needed because the parameter shadows the field Qtype.
            this.Qtype = Qtype;
        }

        public RowDataEntity getRowData() {
            return RowData;
        }

        public void setRowData(RowDataEntity RowData) {
            this.RowData = RowData;
        }

        /**
         * The annotation string names the table; the row class name is shared with the other
         * models.
         */
        @Table("FunctionPermission")
        public class RowDataEntity {

            @Column
            private int _id;

            @Column
            private int RoleId;

            @Column
            private int FunctionId;

            @Column
            private int StatusNumber;

            /**
             * PermissionValue and StatusNumber are plain ints; no range is checked, and an unset
             * one reads as zero.
             */
            @Column
            private int PermissionValue;

            /**
             * Each element is a DataFieldRolePermission, which carries its own DataFieldId and
             * FormId plus read-only and hidden flags; the list is null until set.
             */
            @Column
            private List<DataFieldRolePermission> DataFieldPermissions;

            /**
             * Return - PermissionValue
             *
             * @return
             */
            public int getPermissionValue() {
                return PermissionValue;
            }

            /**
             * Set - PermissionValue
             *
             * @param permissionValue
             */
            public void setPermissionValue(int permissionValue) {
                this.PermissionValue = permissionValue;
            }

            /**
             * @return The RoleId
             */
            public int getRoleId() {
                return RoleId;
            }

            /**
             * @param roleId The RoleId
             */
            public void setRoleId(int roleId) {
                this.RoleId = roleId;
            }

            /**
             * @return The FunctionId
             */
            public int getFunctionId() {
                return FunctionId;
            }

            /**
             * @param functionId The FunctionId
             */
            public void setFunctionId(int functionId) {
                this.FunctionId = functionId;
            }

            /**
             * @return The StatusNumber
             */
            public int getStatusNumber() {
                return StatusNumber;
            }

            /**
             * @param statusNumber The StatusNumber
             */
            public void setStatusNumber(int statusNumber) {
                this.StatusNumber = statusNumber;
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

            public List<DataFieldRolePermission> getDataFieldPermissions() {
                return DataFieldPermissions;
            }

            public void setDataFieldPermissions(List<DataFieldRolePermission> dataFieldPermissions) {
                // The list reference is stored as given, so later changes to the caller's list
                // show through this row.
                DataFieldPermissions = dataFieldPermissions;
            }
        }
    }
}
