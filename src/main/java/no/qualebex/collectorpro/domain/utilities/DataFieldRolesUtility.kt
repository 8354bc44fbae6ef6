/*
 * Builds data field role permissions from JSON stored in database rows and applies them to Field
 * objects. getDataFieldPermissionsArrayList reads the rows for a function, status and permission
 * value and keeps the entries for one form. setReadOnlyAndHiddenFromRolePermissions then sets one
 * field's read-only and hidden flags from that list.
 */
package no.qualebex.collectorpro.domain.utilities

import android.database.Cursor

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables.DataFieldRolePermission
import no.qualebex.collectorpro.ui.datafields.Field

object DataFieldRolesUtility {

    private const val TAG = "DataFieldUtility"

    fun setReadOnlyAndHiddenFromRolePermissions(
        field: Field,
        dataFieldRolePermissionArrayList: ArrayList<DataFieldRolePermission>,
        hasStatusWritePermission: Boolean,
    ) {
        var rolePermissionReadOnly =
            false //Not read-only by default
        var rolePermissionHidden =
            false    //Not hidden by default
        // Each match overwrites both flags, so if several entries share this field's id the last
        // one in the list wins; with no match both stay false.
        for (rolePermission in dataFieldRolePermissionArrayList) {
            if (rolePermission.dataFieldId == field.fieldId) {
                rolePermissionReadOnly = rolePermission.isReadonly
                rolePermissionHidden = rolePermission.isHidden
            }
        }
        // The status check only tightens access: it can force read-only but never clears a
        // read-only flag that a role set.
        if (!hasStatusWritePermission) rolePermissionReadOnly = true //No status-based write access


        field.setReadOnlyFromRolePermission(rolePermissionReadOnly)
        field.isHiddenByRole = rolePermissionHidden
    }

    fun getDataFieldPermissionsArrayList(
        databaseHelper: DatabaseHelper,
        statusId: Int,
        permissionValue: Int,
        funcNameId: Int,
        formId:Int
    ): ArrayList<DataFieldRolePermission> {

        // Each returned row covers one status permission, and its DataFieldPermissions column
        // holds a JSON array spanning several forms.
        var statusPermissionCursor: Cursor? =
            FunctionDao.getDataFieldPermissionsForStatusAndPermission(
                databaseHelper,
                funcNameId,
                statusId,
                permissionValue,
                TAG
            )
        val dataFieldRolePermissionArrayListAllForms = ArrayList<DataFieldRolePermission>()

        // A null cursor or one with no rows yields an empty list.
        if (statusPermissionCursor != null && statusPermissionCursor.moveToFirst()) {
            do {
                val dataFieldPermissionsJson = statusPermissionCursor.getString(
                    statusPermissionCursor.getColumnIndexOrThrow(
                        "DataFieldPermissions"
                    )
                )

                // The JSON array is parsed into DataFieldRolePermission objects by Gson, using a
                // TypeToken to keep the element type.
                val dataFieldRolePermissionArrayListCurrentForm =
                    Gson().fromJson<ArrayList<DataFieldRolePermission>>(
                        dataFieldPermissionsJson,
                        object : TypeToken<List<DataFieldRolePermission>>() {}.type
                    )



                    // Entries for other forms are dropped, so the result holds only formId's
                    // permissions, gathered across all rows in cursor order; that order decides
                    // which entry wins in setReadOnlyAndHiddenFromRolePermissions.
                    dataFieldRolePermissionArrayListAllForms.addAll(dataFieldRolePermissionArrayListCurrentForm.filter {
                        it.formId==formId
                    })

            } while (statusPermissionCursor.moveToNext())
        }
        // The cursor is closed after the loop.
        statusPermissionCursor?.close()
        return dataFieldRolePermissionArrayListAllForms
    }

}
