package no.qualebex.collectorpro.ui.datafields

import android.database.sqlite.SQLiteDatabase
import android.util.Pair

import java.util.ArrayList
import java.util.HashMap

import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldAttributeDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.DataFieldDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.LinkedObjectFieldsDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.WorkOrderDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables.DataFieldModel
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables.DataFieldRolePermission
import no.qualebex.collectorpro.domain.utilities.DataFieldRolesUtility
import no.qualebex.collectorpro.domain.utilities.PermissionUtility
import no.qualebex.collectorpro.ui.datafields.fields.DropDown
import no.qualebex.collectorpro.ui.datafields.fields.ObjectDb
import no.qualebex.collectorpro.Config

/**
 * "Condition" operations required when rendering Forms/datafields.
 * Condition class shall check condition changes when user changes values inside the field forms
 * @see Field
 */

class Condition {

    companion object {
        private const val TAG = "Condition"
    }

    /**
     * Checks fields for dependent conditions, and sets a listener to any Field that has conditions
     * and requires ui changes.
     * @param fieldList FieldList for form.
     * @param db SqLiteDatabase.
     */
    fun renderWithConditions(fieldList: ArrayList<Field>, db: SQLiteDatabase) {

        // run through all the form fields
        for (field in fieldList) {

            // a field with linked objects is always condition dependable
            checkAndSetHasLinkedObjectForField(field, db)
            // Only conditions are wired here. hasLinkedObjects may be set above, but linked
            // objects are not propagated.
            if (field.fieldSettings.hasConditions()) {
                if (field.fieldSettings.hasConditions()) {
                    // a field can be dependent on many fields and field holds a collection of dependent fields for this
                    addDependentFieldConditions(fieldList, field)
                }

                field.addOnValueChangeListener(object : Field.SetValueListener {
                    override fun onValueChange(newValue: String) {
                        if (field.fieldSettings.hasConditions()) {
                            // check if there are any conditions in this specific field
                            checkConditionRecursive(
                                field.dfTypeId, newValue,
                                field.dependentConditionFieldHolderList, field.fieldSettings.condition
                            )
                        }
                    }
                })
            }
        }
    }


    /**
     * Checks fields for dependent conditions and linked collectorObjects.
     * A field is either Condition dependent, or collectorObjects dependent, or both.
     * Sets a listener to any Field that has conditions or collectorObjects and requires ui changes.
     * @param fieldList FieldList for form.
     * @param db SqLiteDatabase.
     */
    fun renderWithConditionsAndLinkedObjects(fieldList: ArrayList<Field>, db: SQLiteDatabase) {

        // run through all the form fields
        for (field in fieldList) {

            // a field with linked objects is always condition dependable
            checkAndSetHasLinkedObjectForField(field, db)
            // A field with conditions, linked objects or both gets one listener that handles both
            // cases.
            if (field.fieldSettings.hasConditions() || field.fieldSettings.hasLinkedObjects) {
                if (field.fieldSettings.hasConditions()) {
                    // a field can be dependent on many fields and field holds a collection of dependent fields for this
                    addDependentFieldConditions(fieldList, field)
                }
                // if field holds a collectorObjects pointer, check if any other fields depend on this
                if (field.fieldSettings.hasLinkedObjects) {
                    addDependentFieldsForLinkedObjects(field, db, fieldList)
                }
                // The flags are read when the listener fires, not when it is registered.
                field.addOnValueChangeListener(object : Field.SetValueListener {
                    override fun onValueChange(newValue: String) {
                        if (field.fieldSettings.hasConditions()) {
                            // check if there are any conditions in this specific field
                            checkConditionRecursive(
                                field.dfTypeId, newValue,
                                field.dependentConditionFieldHolderList, field.fieldSettings.condition
                            )
                        }

                        if (field.fieldSettings.hasLinkedObjects) {
                            // check if collectorObjects in this field causes collectorObjects changes
                            checkLinkedObjectsRecursive(
                                newValue,
                                field.dependentLinkedObjectList
                            )
                        }
                    }
                })
            }
        }
    }

    /**
     * Checks fields for dependent conditions and linked objects. Also takes into consideration user roles that will
     * determine if a field's configured mandatory, read-only/hidden field settings will apply or not. Also handles object linking
     * between subforms.
     * @param fieldList FieldList for form.
     * @param databaseHelper DatabaseHelper.
     */
    fun renderWithConditionsAndRolesAndLinkedObjectsWithSubForms(
        fieldList: ArrayList<Field>,
        databaseHelper: DatabaseHelper,
        funcNameId: Int,
        formId: Int,
        guid: String?,
        parentFormId: Int,
        parentObjectValuesForFieldIds: HashMap<Int,String>?,
        isRepeatable: Boolean
    ) {

        // Is dereferenced with !! even when fieldList is empty, because the parent and subform
        // steps below also use it.
        val db = databaseHelper.myWritableDatabase

        // run through all the form fields
        for (field in fieldList) {

            // a field with linked objects is always condition dependable
            checkAndSetHasLinkedObjectForField(field, db!!)
            // checkAndSetHasLinkedObjectForField must run first, because this check reads the
            // hasLinkedObjects flag it sets.
            if (field.fieldSettings.hasConditions() || field.fieldSettings.hasLinkedObjects) {
                if (field.fieldSettings.hasConditions()) {
                    // a field can be dependent on many fields and field holds a collection of dependent fields for this
                    addDependentFieldConditions(fieldList, field)
                }
                // if field holds a collectorObjects pointer, check if any other fields depend on this
                if (field.fieldSettings.hasLinkedObjects) {
                    addDependentFieldsForLinkedObjects(field, db, fieldList)
                }
                field.addOnValueChangeListener(object : Field.SetValueListener {
                    override fun onValueChange(newValue: String) {

                        // Status and role permissions are read again on every value change, so
                        // they follow the work order's current status. guid and db must be
                        // non-null by the time the user edits a field.
                        val currentStatus =
                            WorkOrderDao.getCurrentStatusForWorkOrder(db, guid!!)

                        //Get permission for status field
                        val fieldPermission = FunctionDao.getPermissionForStatus(
                            databaseHelper,
                            funcNameId,
                            currentStatus,
                            TAG
                        )

                        // check if any roles dictate different read only settings or hidden state
                        val dataFieldRolePermissions = DataFieldRolesUtility
                            .getDataFieldPermissionsArrayList(
                                databaseHelper,
                                currentStatus,
                                fieldPermission,
                                funcNameId,
                                formId
                            )

                        if (field.fieldSettings.hasConditions()) {
                            // check if there are any conditions in this specific field
                            checkConditionRecursiveAndResetReadOnlyAndHiddenRoles(
                                field.dfTypeId, newValue,
                                field.dependentConditionFieldHolderList, field.fieldSettings.condition,
                                fieldPermission,
                                dataFieldRolePermissions
                            )
                        }

                        if (field.fieldSettings.hasLinkedObjects) {
                            // check if collectorObjects in this field causes collectorObjects changes
                            checkLinkedObjectsRecursive(
                                newValue,
                                field.dependentLinkedObjectList
                            )
                        }
                    }
                })
            }
        }

        // Runs after all listeners and dependent lists are built, so parent values are applied
        // after the initial links set by addDependentFieldsForLinkedObjects. Subform links are
        // applied last of all.
        if ( parentObjectValuesForFieldIds != null) {
            setLinkedObjectsFromParent(
                parentFormId, db!!, fieldList, parentObjectValuesForFieldIds
            )
        }

        // check for subform fields in this form
        setLinkedObjectsFromSubForms(
            parentFormId, db!!, guid, fieldList, isRepeatable, formId
        )
    }


    /**
     * Searches dataFields for parent fields with object linking and sets the new object using the parentObjectValuesForFieldIds hashmap, if
     * that exists.
     * @param parentFormId The formId of the parent.
     * @param db SQLiteDatabase.
     * @param fieldList ArrayList of Fields for the current form we are rendering.
     * @param parentObjectValuesForFieldIds Hashmap of dataFieldId's and corresponding parent values.
     */
    private fun setLinkedObjectsFromParent(
        parentFormId: Int,
        db: SQLiteDatabase,
        fieldList: ArrayList<Field>,
        parentObjectValuesForFieldIds: HashMap<Int,String>
    ) {
        // A null or empty cursor skips the loop. Close is null-safe either way.
        val cursor = DataFieldDao.getFormFields(parentFormId, db, TAG)

        if ((cursor != null) && (cursor.moveToFirst())) {
            do {
                val parentDataFieldId =
                    cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                val parentDatafieldTypeId =
                    cursor.getInt(cursor.getColumnIndexOrThrow("DataFieldTypeId"))

                // traverse through the object linking record and see if the parent field
                // has any objects linked to any of the fields in this form
                val linkedFieldIdList =
                    LinkedObjectFieldsDao.getLinkedObjectFieldIdList(
                        parentDataFieldId, db,
                        TAG
                    )

                // 21 is the object field type
                val hasLinkedObjectIds =
                    (parentDatafieldTypeId == 21) && (!linkedFieldIdList.isEmpty())

                // check if this field  had a new id inserted by the user during linking
                val coNewObjectIdentifier =
                    parentObjectValuesForFieldIds.get(parentDataFieldId)

                // Requires both a value supplied by the parent for this parent field and an object
                // field with at least one link.
                if ((coNewObjectIdentifier != null) && hasLinkedObjectIds) {

                    for (field in fieldList) {

                        // Every field in this form that the parent field links to gets the
                        // parent's value.
                        if (linkedFieldIdList.contains(field.fieldId)) {
                            // set this object as dependent for the field
                            setLinkedObject(coNewObjectIdentifier, field)
                        }
                    }
                }

            } while (cursor.moveToNext())
        }
        cursor?.close()
    }


    /**
     * Searches through any subforms in the this form and checks if there are any inter-form links between the child subform and
     * this form.
     * @param parentFormId Formid of the form whose subform fields are searched.
     * @param db SQLiteDatabase.
     * @param guid Identifies the work instance.
     *@param fieldList ArrayList of Fields for the current form we are rendering.
     * @param isRepeatable Parent wants to add a new subform entry.
     * @param formId Identifies the current (parent) form we are parsing field values from.
     */
    private fun setLinkedObjectsFromSubForms(
        parentFormId: Int,
        db: SQLiteDatabase,
        guid: String?,
        fieldList: ArrayList<Field>,
        isRepeatable: Boolean,
        formId: Int
    ) {
        // 13 is the subform field type
        val cursor =
            DataFieldDao.getFormFieldsWithDataFieldType(
                parentFormId, 13, db,
                TAG
            )

        if ((cursor != null) && (cursor.moveToFirst())) {
            do {
                val dataFieldId =
                    cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                // A null result is logged below and the subform is skipped.
                val subFormIdValue = DataFieldAttributeDao
                    .getFormIdForDataField(db, dataFieldId, TAG)

                // the error is also logged when no cursor for the subform fields is returned
                subFormIdValue?.let {
                    // Throws NumberFormatException if the stored form id attribute is not an
                    // integer.
                    val subFormId = it.toInt()

                    //Check subform for fields of interest
                    val cursor =

                        DataFieldDao.getFormFields(subFormId, db, TAG)

                    // This cursor shadows the outer one only inside the let block. The while at
                    // the end of the outer loop still advances the subform-field cursor, and each
                    // cursor is closed in its own scope.
                    if ((cursor != null) && (cursor.moveToFirst())) {
                        do {
                            val subFormDataFieldId =
                                cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                            val subFormDatafieldTypeId =
                                cursor.getInt(cursor.getColumnIndexOrThrow("DataFieldTypeId"))

                            // check if this subform field has collectorObjects fields it is linked to
                            val linkedObjectsFieldIdList =
                                LinkedObjectFieldsDao.getLinkedObjectFieldIdList(
                                    subFormDataFieldId, db,
                                    TAG
                                )

                            val hasLinkedObjectIds =
                                (subFormDatafieldTypeId == 21) && (!linkedObjectsFieldIdList.isEmpty())

                            // Throws if guid is null and any subform object field has links.
                            if (hasLinkedObjectIds) {
                                // get the value for this field
                                val value = FunctionDao.getValueForDataFieldInForm(
                                    db,
                                    TAG,
                                    guid!!,
                                    subFormId,
                                    subFormDataFieldId
                                )

                                for (field in fieldList) {

                                    if (linkedObjectsFieldIdList.contains(field.fieldId)) {
                                        // never link to the subform entry we're on
                                        if (!((isRepeatable) && (formId == subFormId))) {
                                            // The skip does not depend on the field, so for a
                                            // repeatable entry of this same subform no field is
                                            // linked at all.
                                            setLinkedObject(value, field)
                                        }
                                    }
                                }
                            }

                        } while (cursor.moveToNext())
                    }
                    cursor?.close()


                } ?: run {
                    LogUtility.e(TAG, "Could not find form id for subform with data field id: " + dataFieldId)
                }
            } while (cursor.moveToNext())
        }
        cursor?.close()
    }


    /**
     * Check if this field has LinkedObjects. A field has linked objects if it is an object field without a dependent
     * object condition that is linked to other collectorObjects fields
     * @param field The Field to check for linked Objects.
     * @param db SqLiteDatabase.
     */
    private fun checkAndSetHasLinkedObjectForField(field: Field, db: SQLiteDatabase) {

        // only collectorObjects pointer field types have linked objects
        if ((field.dfTypeId == Config.DATA_FIELD_OBJECT_DB)) {
            //...and only if they don't have a dependent collectorObjects condition
            if (field.fieldSettings.condition?.filter { condition -> ConditionType.getConditionType(condition.type) == ConditionType.DEPENDENT_OBJECT_TYPE }
                    .isNullOrEmpty()) {
                // check if this field links to any of the other collectorObjects fields in the form definition
                if (!(LinkedObjectFieldsDao
                        .getLinkedObjectFieldIdList(
                            field.fieldId, db,
                            TAG
                        ).isEmpty())
                ) {
                    // The flag is only ever set here, never cleared. An object field with a
                    // DEPENDENT_OBJECT_TYPE condition, or with a null condition list that has no
                    // links, keeps its existing value.
                    field.fieldSettings.hasLinkedObjects = true
                }
            }
        }
    }


    /**
     * AddDependentFields will add any dependent fields to the current field ( based on the condition object
     * in the current field
     * @param fieldList FieldList for form.
     * @param field The Field to check for conditions..
     */
    private fun addDependentFieldConditions(fieldList: ArrayList<Field>, field: Field) {
        // run through all the form fields in the form filed list
        for (depField in fieldList) {
            // if any of the field in the formFieldList is dependent on this field
            for (condition in field.fieldSettings.condition!!) {
                // A dependent field is added once for each condition that targets it. Two
                // conditions on the same depField add two holders and evaluate it twice.
                if (depField.fieldId == condition.dataFieldId) {

                    // add dependant field to the this fields dependant field list
                    val visible = condition.attributeType == AttributeType.VISIBLE.id
                    // The holder records whether the matching condition drives visibility, as
                    // opposed to mandatory.
                    field.dependentConditionFieldHolderList.add(
                        Field.DependentConditionFieldHolder(
                            depField,
                            visible
                        )
                    )

                    // check the initial value of the dependent field
                    checkCondition(
                        field.dfTypeId,
                        field.valueForField, depField, field.fieldSettings.condition
                    )
                }
            }
        }
    }


    /**
     * AddDependentFields will add any dependent fields to the current field ( based on the ids in the
     * ArrayList<DataFields> in the DataFieldModel.
     * Assumption here is that for a field to be dependent in the "sideways" way (no condition, just linked models)
     * it has to be a field that points to other collectorObjects fields in the form
     * @param db SqLiteDatabase.
     * @param field The Field to check for conditions..
     * @param fieldList FieldList for form.
     */
    private fun addDependentFieldsForLinkedObjects(
        field: Field,
        db: SQLiteDatabase,
        fieldList: ArrayList<Field>
    ) {
        // check if this field links to any of the other collectorObjects fields in this form
        val linkedFieldIdList = LinkedObjectFieldsDao
            .getLinkedObjectFieldIdList(
                field.fieldId, db,
                TAG
            )

        // Fields are matched by id against the link table. Each match also gets this field's
        // current value straight away.
        for (fieldObjectForm in fieldList) {

            if (linkedFieldIdList.contains(fieldObjectForm.fieldId)) {

                // set this field as dependent for the field
                field.dependentLinkedObjectList.add(fieldObjectForm)

                // set the initial linked object
                setLinkedObject(field.valueForField, fieldObjectForm)
            }
        }
    }


    /**
     * Iterate through the dependent fields recursively and check if those fields have dependent fields
     * @param fieldTypeId Identifies the type of field that issues the condition check for its existing dependee nodes
     * @param value Value to check for the existing dependee nodes.
     * @param dependentConditionList List of the dependent fields of this field
     * @param conditionsList Conditions of the field that issues the check.
     */
    internal fun checkConditionRecursive(
        fieldTypeId: Int,
        value: String,
        dependentConditionList: ArrayList<Field.DependentConditionFieldHolder>,
        conditionsList: List<DataFieldModel.Holder.RowDataEntity.Conditions>?
    ) {
        // Has no visited set, so this terminates only if condition dependencies form no cycle.
        // Child fields are re-evaluated with their own current value, not with the value passed in
        // here.
        for (field in dependentConditionList) {

            // check if condition is fulfilled and get attributes (visible/hidden and mandatory)
            checkCondition(fieldTypeId, value, field.field, conditionsList)

            // if this field is dependent of other fields we must pass the change on
            if (field.field.dependentConditionFieldHolderList.size > 0) {
                // all dependant fields must be checked recursively.
                // also pass to the dependant field info about its parent field
                checkConditionRecursive(
                    field.field.dfTypeId, field.field.valueForField,
                    field.field.dependentConditionFieldHolderList,
                    field.field.fieldSettings.condition
                )
            }
        }
    }


    /**
     * Iterate through the dependent collectorObjects fields recursively and check if those fields have dependent sets of field data.
     * @param value Value to check for the existing dependee nodes.
     * @param dependentList List of collectorObjects fields  that mus be obeyed for this field
     */
    internal fun checkLinkedObjectsRecursive(value: String, dependentList: ArrayList<Field>) {
        // As with conditions, this terminates only for acyclic links. Each child passes its own
        // valueForField down, not the root value.
        for (linkedObjectField in dependentList) {

            // set linked objects from root field
            setLinkedObject(value, linkedObjectField)

            // if this field is dependent of other fields we must pass the change on
            if (linkedObjectField.dependentLinkedObjectList.size > 0) {
                // all dependant fields must be checked recursively.
                // also pass to the dependant field info about its parent field
                checkLinkedObjectsRecursive(
                    linkedObjectField.valueForField,
                    linkedObjectField.dependentLinkedObjectList
                )
            }
        }
    }

    /**
     * Iterate through the dependent fields recursively and also check  roles that may overturn dependee setting for visible/hidden
     * @param fieldTypeId Identifies the type of field that issues the condition check for its existing dependee nodes
     * @param value Value to check for the existing dependee nodes.
     * @param dependentConditionList List of the dependent fields of this field
     * @param conditionsList Conditions of the field that issues the check.
     */
    internal fun checkConditionRecursiveAndResetReadOnlyAndHiddenRoles(
        fieldTypeId: Int,
        value: String,
        dependentConditionList: ArrayList<Field.DependentConditionFieldHolder>,
        conditionsList: List<DataFieldModel.Holder.RowDataEntity.Conditions>?,
        permission: Int,
        dataFieldRolePermissionArrayList: ArrayList<DataFieldRolePermission>
    ) {
        // Role permissions are reapplied after each condition result, so role-based hidden and
        // read-only settings take precedence over what the condition just set.
        for (field in dependentConditionList) {

            // check if condition is fulfilled and get attributes (visible/hidden and mandatory)
            checkCondition(fieldTypeId, value, field.field, conditionsList)

            // pass current field and its role permissions into provided set_methods
            DataFieldRolesUtility.setReadOnlyAndHiddenFromRolePermissions(
                field.field,
                dataFieldRolePermissionArrayList,
                PermissionUtility.hasWritePermission(permission)
            )

            // if this field is dependent of other fields we must pass the change on
            if (field.field.dependentConditionFieldHolderList.size > 0) {
                // all dependant fields must be checked recursively.
                // also pass to the dependant field info about its parent field
                checkConditionRecursiveAndResetReadOnlyAndHiddenRoles(
                    field.field.dfTypeId, field.field.valueForField,
                    field.field.dependentConditionFieldHolderList, field.field.fieldSettings.condition,
                    permission, dataFieldRolePermissionArrayList
                )
            }
        }
    }


    /**
     * This function is used to set dependent value for field of type ObjectID ( holds a collectorObjects pointer )
     * @param value Value to set.
     * @param dependent Targeted DB field.
     */
    private fun setLinkedObject(value: String, dependent: Field) {
        // pass parent value to the collectorObjects id field via function method
        val objectDbDependent = (dependent as ObjectDb)
        // Marks the field as dependent before passing the parent value.
        objectDbDependent.isDependentObject = true
        objectDbDependent.parentValue = value
    }


    /**
     * Use the set_methods to set the corresponding field attributes dependent on the condition
     * evaluation value.
     * @param fieldTypeId Identifies the type of field that issues the condition check for its existing dependee nodes
     * @param value Value to check for the existing dependee nodes.
     * @param dependent Targeted DB field.
     * @param conditionsList Conditions of the field that issues the check.
     */
    private fun checkCondition(
        fieldTypeId: Int, value: String,
        dependent: Field, conditionsList: List<DataFieldModel.Holder.RowDataEntity.Conditions>?
    ) {
        // a list of all the condition attributes that we determine are true in each condition set_method.
        val alreadyAppliedAttributeList = ArrayList<Pair<Int, String>>()

        // Throws if conditionsList is null; callers reach here only after hasConditions() on the
        // issuing field. Only conditions whose dataFieldId targets this dependent are applied. The
        // applied-attribute list is local, so tracking covers one dependent in one evaluation. Net
        // effect is that any fulfilled condition for an attribute and value wins. Example with two
        // VISIBLE/"1" conditions where the first is met: the list gets (1,"1"), the second finds
        // it and changes nothing, so the field stays visible. In the reverse order, the first
        // hides the field and the second shows it again.
        for (condition in conditionsList!!) {

            if (dependent.fieldId == condition.dataFieldId) {

                when (ConditionType.getConditionType(condition.type)) {
                    ConditionType.EQUALS -> {
                        val equals = checkEquals(value, condition)

                        // check if this condition set the visibility of this field
                        if (equals) {
                            // keep track of attributes already applied to avoid switching attributes off if there is more than one condition setting the attribute
                            trackAndSetAppliedCondition(
                                alreadyAppliedAttributeList,
                                condition, dependent
                            )
                        } else {
                            // if no conditions relevant to the field's attribute have been fulfilled
                            // we set the attribute to false,
                            setConditionToFalseIfNoActiveConditions(
                                alreadyAppliedAttributeList,
                                condition,
                                dependent
                            )
                        }
                    }
                    ConditionType.IS_EMPTY -> {
                        val isNotEmpty = checkIsNotEmpty(value, fieldTypeId)

                        // check if this condition set the visibility of this field
                        if (!isNotEmpty) {
                            // keep track of attributes already applied  to avoid switching attributes off if there is more than one condition setting the attribute
                            trackAndSetAppliedCondition(
                                alreadyAppliedAttributeList,
                                condition, dependent
                            )
                        } else {
                            // if no conditions relevant to the field's attribute have been fulfilled
                            // we set the attribute to false
                            setConditionToFalseIfNoActiveConditions(
                                alreadyAppliedAttributeList,
                                condition,
                                dependent
                            )
                        }
                    }
                    ConditionType.IS_NOT_EMPTY -> {
                        val isNotEmpty = checkIsNotEmpty(value, fieldTypeId)

                        // check if this condition set the visibility of this field
                        if (isNotEmpty) {
                            // keep track of attributes already applied to avoid switching attributes off if there is more than one condition setting the attribute
                            trackAndSetAppliedCondition(
                                alreadyAppliedAttributeList,
                                condition, dependent
                            )
                        } else {
                            // if no conditions relevant to the field's attribute have been fulfilled
                            // we set the attribute to false
                            setConditionToFalseIfNoActiveConditions(
                                alreadyAppliedAttributeList,
                                condition,
                                dependent
                            )
                        }
                    }
                    ConditionType.DEPENDENT_LIST_ITEM -> {
                        // An empty or non-integer issuing value gives parent 0, no parent.
                        setParentForDropDown(dependent, value.toIntOrNull() ?: 0)
                    }
                    ConditionType.DEPENDENT_OBJECT_TYPE -> {
                        // if dependent field is a collectorObjects id field, pass parent value via function method
                        if (dependent.dfTypeId == Config.DATA_FIELD_OBJECT_DB) {
                            // Only type 21 fields are cast here. setLinkedObject casts without
                            // this check and throws ClassCastException for any other Field.
                            val objectDbDependent = (dependent as ObjectDb)
                            objectDbDependent.isDependentObject = true
                            objectDbDependent.parentValue = value
                        }
                    }
                    // Unknown condition type ids map to ERR. They are logged and change no
                    // attribute.
                    ConditionType.ERR-> {
                        LogUtility.e(TAG, "checkCondition() returned ERR type")
                    }
                }

            }
        }
    }


    /**
     * Track condition type and set dependent field states.currently we only allow condition checks that
     * toggle two states
     * @param alreadyAppliedAttributeList Helper array to safely collect dependent Field attributes.
     * @param condition The condition we need to check.
     * @param dependent The field we want to apply Condition check results to.
     */
    private fun trackAndSetAppliedCondition(
        alreadyAppliedAttributeList: ArrayList<Pair<Int, String>>,
        condition: DataFieldModel.Holder.RowDataEntity.Conditions,
        dependent: Field
    ) {

        // Records the (type, value) pair so that a later unmet condition for the same pair in this
        // evaluation leaves the attribute alone.
        alreadyAppliedAttributeList.add(Pair.create(condition.attributeType, condition.attributeValue))

        // set the attributes as required by the set_method
        setAttribute(
            true, dependent, condition.attributeType, condition.attributeValue
        )
    }


    /**
     * Inverse the effect of an attribute that has been set before, however only do so for the
     * attributes that have not been set by other relevant conditions according to the condition
     * type.  If for example, this condition is written in terms of visibility, and another
     * condition also has made a determination of visibility, we must not overturn the state of the
     * visibility attribute.  That is, we cannot blindly assume that the opposite of a condition
     * fulfillment must always yield the opposite (logically) result. Thus we must make sure that if
     * condition x applied attribute value to a dataField, it will only be inversed by this function
     * if no other conditions with the same checked attribute exists or has been fulfilled.
     * @param alreadyAppliedAttributeList Helper array to safely collect dependent Field attributes.
     * @param condition The condition we need to check.
     * @param dependent The field we want to apply Condition check results to.
     */
    private fun setConditionToFalseIfNoActiveConditions(
        alreadyAppliedAttributeList: ArrayList<Pair<Int, String>>,
        condition: DataFieldModel.Holder.RowDataEntity.Conditions,
        dependent: Field
    ) {
        // just double check that there is not an existing "true" state to this
        // attribute recorded already
        for (appliedAttribute in alreadyAppliedAttributeList) {
            // Blocks the inverse only when both attribute type and attribute value match a
            // fulfilled condition. An applied (1,"1") does not stop a (1,"0") condition from being
            // inverted.
            if ((appliedAttribute.first != null) &&
                (appliedAttribute.first!!.toInt() == condition.attributeType)
            ) {
                if (appliedAttribute.second == condition.attributeValue) {
                    // do nothing if this attribute has been set before, leave it at
                    // the first state that condition setted it in
                    return
                }
            }
        }

        // inverse the effect of this condition
        setAttribute(
            false, dependent, condition.attributeType, condition.attributeValue
        )
    }


    /**
     * This is the part of the condition check that determines the outcome of the condition
     * according to the condition type and the current value for the dependee field.
     * Comparisons are made according to the configured value type in the condition object.
     * @param value The current dependent node value.
     * @param condition The condition we need to check.
     * @return isEqual
     */
    private fun checkEquals(
        value: String,
        condition: DataFieldModel.Holder.RowDataEntity.Conditions
    ): Boolean {
        var isEqual = false

        if (condition.valueType == ConditionValueType.BOOLEAN.id) {
            // Both sides are normalised first. Only "1" or "true" (any case) count as true, so
            // "0", "false", "" and "yes" all compare equal to one another.
            isEqual = (stringValueRepresentsTrue(value) == stringValueRepresentsTrue(condition.value))
        } else if (condition.valueType == ConditionValueType.INTEGER.id) {
            // A non-integer value, including an empty one after the field is cleared, is not
            // equal.
            isEqual = (value.toIntOrNull() == condition.value.toInt())
        } else if (condition.valueType == ConditionValueType.STRING.id) {
            // Case-insensitive. Either side null gives false.
            isEqual = compareString(value, condition.value)
        } else if (condition.valueType == ConditionValueType.ODB_ITEM.id) {   // handle collectorObjects field ids conditions
            isEqual = compareOdbItem(value, condition.value)
        } else if (condition.valueType == ConditionValueType.MULTIPLE_LIST_ITEM.id) {   // handle dependent multi  list items
            isEqual = compareListItems(value, condition)
        }
        // An unrecognised valueType leaves the result false.
        return isEqual
    }


    /**
     * This will check the list datafieldFile that always delimit by comma ",", compare its sub files with the condition value
     */
    private fun compareListItems(
        value: String, condition: DataFieldModel.Holder.RowDataEntity.Conditions
    ): Boolean {
        // Splits on "," and drops empty parts, then matches exactly with no trimming. For "3,4,"
        // the parts are ["3","4"] and condition value "4" matches. With "3, 4" the part is " 4"
        // and does not match.
        val listValues = value.split(",").filter { it.isNotEmpty()}

        return listValues.contains(condition.value)
    }


    /**
     * This is a deliberately restrictive boolean check for only 1 or "true" values
     * @param value Value to check for truth.
     * @return isTrue
     */
    private fun stringValueRepresentsTrue(value: String?): Boolean {
        // String?.toBoolean() is true only for "true" ignoring case, and false for null.
        return ((value == "1") || (value.toBoolean()))
    }


    /**
     * This will compare two strings for equality
     * @param v1 First value to compare.
     * @param v2 Second value to compare.
     * @return isEqual
     */
    private fun compareString(v1: String?, v2: String?): Boolean {
        var isEqual = false
        if ((v1 != null) && (v2 != null)) {
            // Two null values are not equal.
            if (v1.equals(v2, ignoreCase = true)) {
                isEqual = true
            }
        }

        return isEqual
    }


    /**
     * This function will compare all components of two collectorObjects str string values with each other.
     * the components are delimited by "#%#"
     * @param v1 First value to compare.
     * @param v2 Second value to compare.
     * @return isEqual
     */
    private fun compareOdbItem(v1: String?, v2: String?): Boolean {

        var isEqual = false

        // An empty or null value on either side is never equal, including when both are empty.
        if (((v1 != null) && (v1.isNotEmpty())) && ((v2 != null) && (v2.isNotEmpty()))) {

            val v1Fields = v1.split(Config.VALUE_SEPARATOR)
            val v2Fields = v2.split(Config.VALUE_SEPARATOR)

            isEqual = true
            // Only the first four "#%#" components are compared, as integers. Fewer than four
            // components, or a non-numeric one, throws. Extra components are ignored, so
            // "1#%#2#%#3#%#4#%#9" equals "1#%#2#%#3#%#4".
            for (i in 0 until 4) {
                if (v1Fields[i].toInt() != v2Fields[i].toInt()) {
                    isEqual = false
                    break
                }
            }
        }

        return isEqual
    }


    /**
     * Check if this field qualifies as "notEmpty". Handles differing types of empty field values
     * @param value Value to check for emptiness.
     * @param fieldTypeId Identifies the type of field we are checking
     * @return notEmpty
     */
    private fun checkIsNotEmpty(value: String, fieldTypeId: Int): Boolean {
        var notEmpty = false

        // fields of type 7 hold "0" when empty
        if (fieldTypeId == 7) {
            // A value of "0" counts as empty for type 7; every other type is empty only for "".
            notEmpty = (value != "0")
        } else {
            notEmpty = (value.isNotEmpty())
        }
        return notEmpty
    }


    /**
     * This function is used to determine what attribute mutator to use to transform to the configured
     * attribute type to the corresponding field attribute.
     * Currently only Visibility and Mandatory.
     * @param conditionResult The outcome of the condition evaluation procedure.
     * @param dependent The dependent field we want to apply conditional value setting to.
     * @param attributeType The attribute Type we want to set.
     * @param attributeValue The String value that we want to set our attribute to
     */
    private fun setAttribute(
        conditionResult: Boolean,
        dependent: Field,
        attributeType: Int,
        attributeValue: String
    ) {
        // Only "1" or "true" set the attribute value to true.
        val isTrue = stringValueRepresentsTrue(attributeValue)

        // Attribute types other than VISIBLE and MANDATORY are ignored.
        if (attributeType == AttributeType.VISIBLE.id) {
            setVisibility(conditionResult, isTrue, dependent)
        } else if (attributeType == AttributeType.MANDATORY.id) {
            setMandatory(conditionResult, isTrue, dependent)
        }

        // currently no other attributes has been identified
    }


    /**
     * Set the drop downs parent value since we have a dependent drop down condition trigger
     * @param dependent The dependent field we want to apply conditional value setting to.
     * @param parentValue The ints value that we want to set our parent field to.
     */
    private fun setParentForDropDown(
        dependent: Field,
        parentValue: Int
    ) {
        (dependent as DropDown).setParentListItemValue(parentValue)
    }


    /**
     * Set the dependent fields visibility.
     * @param conditionResult The result of the evaluation of the condition
     * @param attributeValue The desired value of the attribute
     * @param dependent The dependent field we want to apply conditional value setting to.
     */
    private fun setVisibility(
        conditionResult: Boolean,
        attributeValue: Boolean,
        dependent: Field
    ) {
        // Hidden exactly when the outcome differs from the configured value. Met with "1" gives
        // visible, met with "0" gives hidden, unmet with "1" gives hidden, and unmet with "0"
        // gives visible.
        if (conditionResult != attributeValue) {
            // the field is to be set as "hidden"
            dependent.isHiddenByCondition = true
        } else {
            // the field is set as visible
            dependent.isHiddenByCondition = false
        }
    }


    /**
     * Se the dependent fields mandatoriness.
     * @param conditionResult The result of the evaluation of the condition
     * @param attributeValue The desired value of the attribute
     * @param dependent The dependent field we want to apply conditional value setting to.
     */
    private fun setMandatory(
        conditionResult: Boolean,
        attributeValue: Boolean,
        dependent: Field
    ) {
        // Works out to mandatory = (conditionResult == attributeValue). A condition configured
        // with "0" that is met makes the field optional, and the same condition unmet makes it
        // mandatory.
        if (conditionResult) {
            dependent.setMandatoryForField(attributeValue)
        } else {
            dependent.setMandatoryForField(!attributeValue)
        }
    }


    /**
     * The enumeration of attributes to check.
     * @param id Id to index DB entry.
     */
    private enum class AttributeType(val id: Int) {
        /**
         * Ids are compared against the condition's attributeType.
         */
        VISIBLE(1),
        MANDATORY(2)
    }


    /**
     * The enumeration of Condition types.
     * @param id IndexId for DB.
     */
    enum class ConditionType private constructor(val id: Int) {
        /**
         * ERR is also the fallback for any id not listed below.
         */
        ERR(0),
        EQUALS(1),
        IS_EMPTY(2),
        IS_NOT_EMPTY(3),
        DEPENDENT_LIST_ITEM(4),
        DEPENDENT_OBJECT_TYPE(5);

        companion object {
            /**
             * The different condition states.
             * @param type
             */
            fun getConditionType(type: Int): ConditionType {
                // Maps a stored type id to its enum value. Unknown ids fall through to ERR.
                return when {
                    type == EQUALS.id -> EQUALS
                    type == IS_EMPTY.id -> IS_EMPTY
                    type == IS_NOT_EMPTY.id -> IS_NOT_EMPTY
                    type == DEPENDENT_LIST_ITEM.id -> DEPENDENT_LIST_ITEM
                    type == DEPENDENT_OBJECT_TYPE.id -> DEPENDENT_OBJECT_TYPE
                    else -> ERR
                }
            }
        }
    }


    /**
     * The enumeration of condition value types.
     * @param id
     */
    private enum class ConditionValueType(val id: Int) {
        /**
         * Ids are compared against the condition's valueType.
         */
        STRING(1),
        INTEGER(2),
        BOOLEAN(3),
        ODB_ITEM(4),
        MULTIPLE_LIST_ITEM(5)
    }
}
