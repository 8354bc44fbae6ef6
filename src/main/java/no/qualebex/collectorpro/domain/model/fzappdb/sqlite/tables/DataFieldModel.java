/*
 * Describes the row shape of the DataField table. The constructor hands the Holder class to
 * BaseModel, a Holder wraps an int Qtype and one RowDataEntity, and RowDataEntity lists the
 * @Column fields under the DataField table name. Two of those columns hold lists of nested types,
 * Conditions and DataFieldTriggers. These are plain holders with no annotations of their own, and
 * each has a toString that prints its fields. All types are non-static inner classes, so a
 * Conditions built by hand needs a RowDataEntity, which in turn needs a Holder and a
 * DataFieldModel.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import java.util.List;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.BaseModel;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Column;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Table;

public class DataFieldModel extends BaseModel {
    public DataFieldModel(Context context) {
        // Holder.class, not RowDataEntity.class, is what the base class receives; the table
        // annotation is on the nested RowDataEntity.
        super(context, DataFieldModel.Holder.class);
    }

    /**
     * Qtype is passed through as an int with no checks, and RowData stays null until setRowData is
     * called or a deserializer fills it.
     */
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
         * The parameter shadows the field RowData, so this. is required; without it the field
         * would stay null.
         */
        public void setRowData(RowDataEntity RowData) {
            this.RowData = RowData;
        }

        /**
         * The string here, not the class name, gives the table; RowDataEntity is reused as the
         * class name across the models in this package.
         */
        @Table("DataField")
        public class RowDataEntity {

            @Column
            private int _id;

            @Column
            private int FormId;

            @Column
            private int DataFieldTypeId;

            @Column
            private String Title;

            @Column
            private int Position;

            /**
             * IsWebField and IsActive are ints, not booleans, and nothing here limits them to
             * particular values.
             */
            @Column
            private int IsWebField;

            @Column
            private int IsActive;

            @Column
            private String Tag;

            /**
             * Conditions is both this field's name and the name of the nested class below. Java
             * keeps field and type names apart, so in an expression Conditions means this field,
             * and in a type position such as List<Conditions> it means the class.
             */
            @Column
            private List<Conditions> Conditions;

            /**
             * Like Conditions, this column holds a list of a nested type whose name matches the
             * field name; the field starts as null, not as an empty list, when nothing fills it.
             */
            @Column
            private List<DataFieldTriggers> DataFieldTriggers;
            /**
             * @return The _id
             */
            public int get_id() {
                return _id;
            }

            /**
             * @param _id the _id
             */
            public void set_id(int _id) {
                this._id = _id;
            }

            /**
             * @return The FormId
             */
            public int getFormId() {
                return FormId;
            }

            /**
             * @param FormId The FormId
             */
            public void setFormId(int FormId) {
                this.FormId = FormId;
            }

            /**
             * @return The DataFieldTypeId
             */
            public int getDataFieldTypeId() {
                return DataFieldTypeId;
            }

            /**
             * @param DataFieldTypeId The DataFieldTypeId
             */
            public void setDataFieldTypeId(int DataFieldTypeId) {
                this.DataFieldTypeId = DataFieldTypeId;
            }

            /**
             * @return The Title
             */
            public String getTitle() {
                return Title;
            }

            /**
             * @param Title The Title
             */
            public void setTitle(String Title) {
                this.Title = Title;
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
             * @return The IsWebField
             */
            public int getIsWebField() {
                return IsWebField;
            }

            /**
             * @param IsWebField The IsWebField
             */
            public void setIsWebField(int IsWebField) {
                this.IsWebField = IsWebField;
            }

            /**
             * @return The IsActive
             */
            public int getIsActive() {
                return IsActive;
            }

            /**
             * @param IsActive The IsActive
             */
            public void setIsActive(int IsActive) {
                this.IsActive = IsActive;
            }

            /**
             * @return The Conditions
             */
            public List<Conditions> getConditions() {
                return Conditions;
            }

            /**
             * @param conditions The Conditions
             */
            public void setConditions(List<Conditions> conditions) {
                // The parameter is lowercase, so the bare name Conditions on the left resolves to
                // the field, not the nested class, and no this. is needed.
                Conditions = conditions;
            }

            /**
             * @return The DataFieldTriggers
             */
            public List<DataFieldTriggers> getDataFieldTriggers() {
                return DataFieldTriggers;
            }

            /**
             * @param DataFieldTriggers The DataFieldTriggers
             */
            public void setDataFieldTriggers(List<DataFieldTriggers> DataFieldTriggers) {
                // Here the parameter has the same name as the field, so this. is what keeps the
                // assignment from being a self-assignment of the parameter.
                this.DataFieldTriggers = DataFieldTriggers;
            }

            public String getTag() {
                return Tag;
            }

            public void setTag(String tag) {
                Tag = tag;
            }

            public class Conditions {

                private String Id;

                private int Type;

                /**
                 * This DataFieldId is stored separately from the owning row's _id; nothing in the
                 * class ties the two together.
                 */
                private int DataFieldId;

                private int AttributeType;

                private String AttributeValue;

                private String Value;

                private int ValueType;

                /**
                 * Return - Id
                 *
                 * @return
                 */
                public String getId() {
                    return Id;
                }

                /**
                 * Set - Id
                 *
                 * @param id
                 */
                public void setId(String id) {
                    this.Id = id;
                }

                /**
                 * Return - Type
                 *
                 * @return
                 */
                public int getType() {
                    return Type;
                }

                /**
                 * Set - Type
                 *
                 * @param type
                 */
                public void setType(int type) {
                    this.Type = type;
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

                /**
                 * Return - AttributeType
                 *
                 * @return
                 */
                public int getAttributeType() {
                    return AttributeType;
                }

                /**
                 * Set - AttributeType
                 *
                 * @param attributeType
                 */
                public void setAttributeType(int attributeType) {
                    this.AttributeType = attributeType;
                }

                /**
                 * Return - AttributeValue
                 *
                 * @return
                 */
                public String getAttributeValue() {
                    return AttributeValue;
                }

                /**
                 * Set - AttributeValue
                 *
                 * @param attributeValue
                 */
                public void setAttributeValue(String attributeValue) {
                    this.AttributeValue = attributeValue;
                }

                /**
                 * Return - Value
                 *
                 * @return
                 */
                public String getValue() {
                    return Value;
                }

                /**
                 * Set - Value
                 *
                 * @param value
                 */
                public void setValue(String value) {
                    this.Value = value;
                }

                /**
                 * Return - ValueType
                 *
                 * @return
                 */
                public int getValueType() {
                    return ValueType;
                }

                /**
                 * Set - ValueType
                 *
                 * @param valueType
                 */
                public void setValueType(int valueType) {
                    this.ValueType = valueType;
                }

                @Override
                public String toString() {
                    // Prints Type, DataFieldId, AttributeType, AttributeValue, Value and ValueType
                    // in that order and leaves out Id; string concatenation turns null strings
                    // into the text null. Example: Type 1, DataFieldId 12, AttributeType 3,
                    // AttributeValue null, Value "yes", ValueType 0 gives "Type: 1 DataFieldId: 12
                    // AttributeType: 3 AttributeValue: null Value: yes ValueType: 0".
                    return "Type: "+getType()+" DataFieldId: "+ getDataFieldId()+" AttributeType: "+getAttributeType()+" AttributeValue: "+getAttributeValue()+" Value: "+getValue()+" ValueType: "+getValueType();
                }
            }

            /**
             * A trigger entry held inside the DataFieldTriggers list; like Conditions it has no
             * annotations, and its lowercase setter parameters let the bare capitalized names
             * reach the fields.
             */
            public class DataFieldTriggers {
                private int DataFieldTriggerType;

                private int Event;

                private String TriggerSettings;

                private String DataFieldTriggerName;

                public int getDataFieldTriggerType() {
                    return DataFieldTriggerType;
                }

                public void setDataFieldTriggerType(int dataFieldTriggerType) {
                    DataFieldTriggerType = dataFieldTriggerType;
                }

                public int getEvent() {
                    return Event;
                }

                public void setEvent(int event) {
                    Event = event;
                }

                public String getTriggerSettings() {
                    return TriggerSettings;
                }

                public void setTriggerSettings(String triggerSettings) {
                    TriggerSettings = triggerSettings;
                }

                public String getDataFieldTriggerName() {
                    return DataFieldTriggerName;
                }

                public void setDataFieldTriggerName(String dataFieldTriggerName) {
                    DataFieldTriggerName = dataFieldTriggerName;
                }

                @Override
                public String toString() {
                    // Prints the trigger type first, then the name, event and settings, which is
                    // not the field order; dataFieldTriggerType, event and triggerSettings use
                    // lowercase labels. Example: type 2, name "x", event 1, settings null gives
                    // "dataFieldTriggerType: 2 DataFieldTriggerName: x event: 1 triggerSettings:
                    // null".
                    return "dataFieldTriggerType: "+ getDataFieldTriggerType() + " DataFieldTriggerName: "+ getDataFieldTriggerName() +" event: "+ getEvent() +" triggerSettings: "+ getTriggerSettings();
                }
            }
        }
    }
}
