/*
 * Describes the County table for BaseModel. Each Holder pairs a Qtype change code (1 insert, 2
 * replace, 3 delete, 4 empty) with a RowDataEntity whose @Column fields Name, _id, Number and
 * Version become columns.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.BaseModel;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Column;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Table;

@SuppressWarnings("unused")
public class CountyModel extends BaseModel {

    public CountyModel(Context context) {
        super(context, Holder.class);
    }

    /**
     * BaseModel looks up Holder$RowDataEntity by name and calls getQtype and getRowData
     * reflectively, so these names must not change.
     */
    @SuppressWarnings("WeakerAccess")
    public class Holder {
        private int Qtype;
        private RowDataEntity RowData;

        public int getQtype() {
            return Qtype;
        }

        public RowDataEntity getRowData() {
            return RowData;
        }

        public void setQtype(int qtype) {
            Qtype = qtype;
        }

        public void setRowData(RowDataEntity rowData) {
            RowData = rowData;
        }

        @Table("County")
        public class RowDataEntity {
            /**
             * Field declaration order does not set column order, because BaseModel keys columns by
             * name. Each column is read through "get" plus the field name, e.g. getVersion, and a
             * null Name is stored as NULL.
             */
            @Column
            private String Name;
            @Column
            private int _id;

            @Column
            private int Number;
            @Column
            private int Version;

            public String getName() {
                return Name;
            }

            public void setName(String name) {
                Name = name;
            }

            public int get_id() {
                return _id;
            }

            public void set_id(int _id) {
                this._id = _id;
            }

            public int getNumber() {
                return Number;
            }

            public void setNumber(int number) {
                Number = number;
            }

            public int getVersion() {
                return Version;
            }

            public void setVersion(int version) {
                Version = version;
            }
        }
    }
}
