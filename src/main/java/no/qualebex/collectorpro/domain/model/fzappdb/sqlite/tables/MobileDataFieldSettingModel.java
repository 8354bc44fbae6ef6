/*
 * Declares the row layout of the MobileDataFieldSetting table for the shared BaseModel code. The
 * constructor hands Holder.class to BaseModel. Each Holder wraps a Qtype number and one
 * RowDataEntity. The entity lists thirteen @Column fields, from FormId through IsFilterBy and _id,
 * each with a plain getter and setter. No value is checked or converted here, so whatever ints and
 * strings are set are kept as given.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.BaseModel;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Column;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Table;

public class MobileDataFieldSettingModel extends BaseModel{
    public MobileDataFieldSettingModel(Context context) {
        // Holder.class is given to the base class. It is the same wrapper type that
        // MobileDataFieldSetting names inside its Gson TypeToken, so the class passed here and the
        // element type bound there agree.
        super(context, Holder.class);
    }

    /**
     * Holder is a non-static inner class, so in plain Java an instance can only be made through an
     * enclosing MobileDataFieldSettingModel. RowDataEntity is in turn inner to Holder.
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

        public void setRowData(RowDataEntity RowData) {
            this.RowData = RowData;
        }

        @Table("MobileDataFieldSetting")
        public class RowDataEntity {
            @Column
            private int FormId;
            @Column
            private int CompanyId;
            @Column
            private int DataFieldId;
            @Column
            private int Position;
            @Column
            private String CustomHeader;
            /**
             * These flags are declared int, not boolean, so a value such as 2 or -1 is stored as
             * is. Nothing here limits them to two values.
             */
            @Column
            private int IsEntitleForSearch;
            @Column
            private int IsVisibleInMap;
            @Column
            private int IsTitle;
            @Column
            private int ParentFormId;
            @Column
            private int FunctionType;
            @Column
            private int FunctionId;
            @Column
            private int IsFilterBy;
            @Column
            private int _id;

            public int getFormId() {
                return FormId;
            }

            public void setFormId(int FormId) {
                this.FormId = FormId;
            }

            public int getCompanyId() {
                return CompanyId;
            }

            public void setCompanyId(int CompanyId) {
                this.CompanyId = CompanyId;
            }

            public int getDataFieldId() {
                return DataFieldId;
            }

            public void setDataFieldId(int DataFieldId) {
                this.DataFieldId = DataFieldId;
            }

            public int getPosition() {
                return Position;
            }

            public void setPosition(int Position) {
                this.Position = Position;
            }

            public String getCustomHeader() {
                return CustomHeader;
            }

            public void setCustomHeader(String CustomHeader) {
                this.CustomHeader = CustomHeader;
            }

            public int getIsEntitleForSearch() {
                return IsEntitleForSearch;
            }

            public void setIsEntitleForSearch(int IsEntitleForSearch) {
                this.IsEntitleForSearch = IsEntitleForSearch;
            }

            public int getIsVisibleInMap() {
                return IsVisibleInMap;
            }

            public void setIsVisibleInMap(int IsVisibleInMap) {
                this.IsVisibleInMap = IsVisibleInMap;
            }

            public int getIsTitle() {
                return IsTitle;
            }

            public void setIsTitle(int IsTitle) {
                this.IsTitle = IsTitle;
            }

            public int getParentFormId() {
                return ParentFormId;
            }

            public void setParentFormId(int ParentFormId) {
                this.ParentFormId = ParentFormId;
            }

            public int getFunctionType() {
                return FunctionType;
            }

            public void setFunctionType(int FunctionType) {
                this.FunctionType = FunctionType;
            }

            public int getFunctionId() {
                return FunctionId;
            }

            public void setFunctionId(int FunctionId) {
                this.FunctionId = FunctionId;
            }

            public int getIsFilterBy() {
                return IsFilterBy;
            }

            public void setIsFilterBy(int IsFilterBy) {
                this.IsFilterBy = IsFilterBy;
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
