/*
 * Holds one data field's read-only and hidden flags together with its DataFieldId and FormId; it
 * has no table annotation and is the element type of the DataFieldPermissions list in
 * FunctionPermissionModel's rows.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

public class DataFieldRolePermission {

    private int DataFieldId;

    /**
     * Unlike the int flag columns in the table models, IsReadonly and IsHidden are booleans and
     * default to false.
     */
    private boolean IsReadonly;

    private boolean IsHidden;

    private int FormId;

    public int getFormId() {
        return FormId;
    }

    public void setFormId(int formId) {
        this.FormId = formId;
    }

    /**
     * Return - DataFieldId
     *
     * @return
     */
    public int getDataFieldId() {
        return DataFieldId;
    }

    /**
     * Set - DataFieldId
     *
     * @param dataFieldId
     */
    public void setDataFieldId(int dataFieldId) {
        this.DataFieldId = dataFieldId;
    }

    public boolean getIsReadonly() {
        return IsReadonly;
    }

    /**
     * @param readOnly the IsReadonly to set
     */
    public void setIsReadonly(boolean readOnly) {
        this.IsReadonly = readOnly;
    }

    public boolean getIsHidden() {
        return IsHidden;
    }

    /**
     * @param hidden the IsHidden to set
     */
    public void setIsHidden(boolean hidden) {
        this.IsHidden = hidden;
    }
}
