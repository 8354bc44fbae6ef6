/*
 * Describes the Category table for BaseModel. Holder carries one change with its Qtype code, and
 * the nested RowDataEntity, named Category by @Table, holds the _id, Name and Position columns.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.tables;

import android.content.Context;

import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.BaseModel;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Column;
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.basedatamodel.Table;

@SuppressWarnings("unused")
public class CategoryModel extends BaseModel {

    public CategoryModel(Context context) {
        super(context, Holder.class);
    }

    /**
     * Each JSON item maps to one Holder. BaseModel reads it through getQtype and getRowData by
     * name, so those getters must keep their names.
     */
    @SuppressWarnings("WeakerAccess")
    public class Holder {
        private int Qtype;
        private RowDataEntity RowData;

        public void setQtype(int qtype) {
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

        @Table("Category")
        public class RowDataEntity {
            @Column
            private int _id;
            @Column
            private String Name;
            @Column
            private int Position;

            public void set_id(int _id) {
                this._id = _id;
            }

            public void setName(String name) {
                Name = name;
            }

            public void setPosition(int position) {
                Position = position;
            }

            public int get_id() {
                return _id;
            }

            public String getName() {
                return Name;
            }

            public int getPosition() {
                return Position;
            }
        }
    }
}
