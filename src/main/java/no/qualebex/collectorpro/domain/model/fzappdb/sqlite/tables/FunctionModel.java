/*
 * Describes the row shape of the Functions table for BaseModel. The constructor passes
 * Holder.class, a Holder wraps an int Qtype and one RowDataEntity, and RowDataEntity holds the
 * columns under the Functions table name. One column, Attachments, is a list of a nested
 * Attachments class that has no annotations of its own and prints itself through toString. The
 * Function updater builds a Collection of these Holders as its Gson type. All types are non-static
 * inner classes, so hand-built instances need their enclosing ones, e.g. model.new Holder() before
 * holder.new RowDataEntity().
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import java.util.List;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.BaseModel;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Column;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Table;

public class FunctionModel extends BaseModel {
    public FunctionModel(Context context) {
        // The table name is given as Functions on RowDataEntity, while the wrapper class passed
        // here is Holder.
        super(context, FunctionModel.Holder.class);
    }

    /**
     * Qtype and RowData are the only fields; RowData stays null until a setter or deserializer
     * fills it.
     */
    public class Holder {


        private int Qtype;

        /**
         * This is written with the full FunctionModel.Holder.RowDataEntity path, which names the
         * same class as the bare RowDataEntity used by the accessors below.
         */
        private FunctionModel.Holder.RowDataEntity RowData;

        public void setQtype(int qtype) {
            // The lowercase parameter keeps the bare name Qtype pointing at the field, so no this.
            // is needed.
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
         * The string is Functions, plural, while the model and updater classes are named Function;
         * the annotation value is the one that names the table.
         */
        @Table("Functions")
        public class RowDataEntity {

            /**
             * This and the fifteen columns after it are scalars: Name is the only String and the
             * other fifteen are ints, so unset ones read as zero; Attachments is the one list
             * column.
             */
            @Column
            private int _id;

            @Column
            private String Name;

            @Column
            private int WorkFlowId;

            @Column
            private int CategoryId;

            /**
             * IsProjectRequired, IsActive and the other Is-prefixed columns are ints rather than
             * booleans; nothing here restricts their values.
             */
            @Column
            private int IsProjectRequired;

            @Column
            private int IsActive;

            @Column
            private int ParentId;

            /**
             * An int column named Type; the Attachments class below has its own separate Type
             * field.
             */
            @Column
            private int Type;

            @Column
            private int FormId;

            @Column
            private int Position;

            @Column
            private int Priority;

            @Column
            private int RememberLastUsedProject;

            @Column
            private int ShowStatusOnMainForm;

            @Column
            private int IsFixedTitle;

            /**
             * DayStartStatus and DayEndStatus are separate int columns with no check tying one to
             * the other.
             */
            @Column
            private int DayStartStatus;

            @Column
            private int DayEndStatus;

            /**
             * The field name matches the nested class name; Java resolves Attachments to this
             * field in expressions and to the class in type positions such as List<Attachments>.
             */
            @Column
            private List<Attachments> Attachments;
            /**
             * @param _id The _id
             */
            public void set_id(int _id) {
                // The setters are grouped before the getters up to DayEndStatus; ParentId,
                // RememberLastUsedProject and Attachments have their pairs further down.
                this._id = _id;
            }

            /**
             * @param name The Name
             */
            public void setName(String name) {
                Name = name;
            }

            /**
             * @param position The Position
             */
            public void setPosition(int position) {
                Position = position;
            }

            /**
             * @param categoryId The CategoryId
             */
            public void setCategoryId(int categoryId) {
                CategoryId = categoryId;
            }

            /**
             * @param formId The FormId
             */
            public void setFormId(int formId) {
                FormId = formId;
            }

            /**
             * @param workFlowId The WorkFlowId
             */
            public void setWorkFlowId(int workFlowId) {
                WorkFlowId = workFlowId;
            }

            /**
             * @param type The Type
             */
            public void setType(int type) {
                Type = type;
            }

            /**
             * @param isProjectRequired The IsProjectRequired
             */
            public void setIsProjectRequired(int isProjectRequired) {
                IsProjectRequired = isProjectRequired;
            }

            /**
             * @param priority The Priority
             */
            public void setPriority(int priority) {
                Priority = priority;
            }

            /**
             * @param isActive The IsActive
             */
            public void setIsActive(int isActive) {
                IsActive = isActive;
            }

            /**
             * @param isFixedTitle The IsFixedTitle
             */
            public void setIsFixedTitle(int isFixedTitle) {
                IsFixedTitle = isFixedTitle;
            }

            /**
             * @param showStatusOnMainForm The ShowStatusOnMainForm
             */
            public void setShowStatusOnMainForm(int showStatusOnMainForm) {
                ShowStatusOnMainForm = showStatusOnMainForm;
            }

            /**
             * @param dayStartStatus The DayStartStatus
             */
            public void setDayStartStatus(int dayStartStatus) {
                DayStartStatus = dayStartStatus;
            }

            /**
             * @param dayEndStatus The DayEndStatus
             */
            public void setDayEndStatus(int dayEndStatus) {
                DayEndStatus = dayEndStatus;
            }


            /**
             * @return The _id
             */
            public int get_id() {
                return _id;
            }

            /**
             * @return The Name
             */
            public String getName() {
                return Name;
            }

            /**
             * @return The Position
             */
            public int getPosition() {
                return Position;
            }

            /**
             * @return The CategoryId
             */
            public int getCategoryId() {
                return CategoryId;
            }

            /**
             * @return The FormId
             */
            public int getFormId() {
                return FormId;
            }

            /**
             * @return The WorkFlowId
             */
            public int getWorkFlowId() {
                return WorkFlowId;
            }

            /**
             * @return The Type
             */
            public int getType() {
                return Type;
            }

            /**
             * @return The IsActive
             */
            public int getIsActive() {
                return IsActive;
            }

            /**
             * @return The IsProjectRequired
             */
            public int getIsProjectRequired() {
                return IsProjectRequired;
            }

            /**
             * @return The Priority
             */
            public int getPriority() {
                return Priority;
            }

            /**
             * @return The IsFixedTitle
             */
            public int getIsFixedTitle() {
                return IsFixedTitle;
            }

            /**
             * @return The ShowStatusOnMainForm
             */
            public int getShowStatusOnMainForm() {
                return ShowStatusOnMainForm;
            }

            /**
             * @return The DayStartStatus
             */
            public int getDayStartStatus() {
                return DayStartStatus;
            }

            /**
             * @return The DayEndStatus
             */
            public int getDayEndStatus() {
                return DayEndStatus;
            }

            /**
             * ParentId is an int, and no link to any other row's _id is checked.
             */
            public int getParentId() {
                return ParentId;
            }

            public void setParentId(int parentId) {
                ParentId = parentId;
            }

            public int getRememberLastUsedProject() {
                return RememberLastUsedProject;
            }

            public void setRememberLastUsedProject(int rememberLastUsedProject) {
                RememberLastUsedProject = rememberLastUsedProject;
            }

            /**
             * Return - Attachments
             *
             * @return
             */
            public List<Attachments> getAttachments() {
                return Attachments;
            }

            /**
             * Set - Attachments
             *
             * @param attachments
             */
            public void setAttachments(List<Attachments> attachments) {
                // This stores the list reference as given, so a null argument leaves the column
                // null.
                this.Attachments = attachments;
            }

            /**
             * One attachment entry within a function's Attachments list. Id is a String while
             * FunctionId and Type are ints, and none of the fields is annotated.
             */
            public class Attachments {

                private String Id;

                /**
                 * FunctionId is held on each attachment separately from the owning row's _id;
                 * nothing here keeps the two equal.
                 */
                private int FunctionId;

                private int Type;

                private String Comment;

                private String Content;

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
                    // The Id setter takes a String, unlike the int _id used by the row classes in
                    // this package.
                    this.Id = id;
                }

                /**
                 * Return - FunctionId
                 *
                 * @return
                 */
                public int getFunctionId() {
                    return FunctionId;
                }

                /**
                 * Set - FunctionId
                 *
                 * @param functionId
                 */
                public void setFunctionId(int functionId) {
                    this.FunctionId = functionId;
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
                 * Return - Comment
                 *
                 * @return
                 */
                public String getComment() {
                    return Comment;
                }

                /**
                 * Set - Comment
                 *
                 * @param comment
                 */
                public void setComment(String comment) {
                    this.Comment = comment;
                }

                /**
                 * Return - Content
                 *
                 * @return
                 */
                public String getContent() {
                    // Content is returned as stored; it may be null when the entry was built
                    // without it.
                    return Content;
                }

                /**
                 * Set - Content
                 *
                 * @param content
                 */
                public void setContent(String content) {
                    this.Content = content;
                }

                @Override
                public String toString() {
                    // Prints Type, FunctionId, Comment and Content and leaves out Id; null strings
                    // come out as the text null. Example: Type 2, FunctionId 7, Comment null,
                    // Content "abc" gives "Type: 2 FunctionId: 7 Comment: null Content: abc".
                    return "Type: "+getType()+" FunctionId: "+ getFunctionId()+" Comment: "+getComment()+" Content: "+getContent();
                }
            }
        }
    }
}
