package no.qualebex.collectorpro.domain.model.objectdb

/**
 * One row of an object table, as ObjectDatabaseDao builds it: the row's Id, SummaryText and Icon,
 * its object type with that type's column spec, and each spec column's value as text keyed by
 * column name (null when the row has no value or the column is missing).
 */
class ObjectItem {
    var id: Int = 0
    var text: String? = null
    var icon: String? = null
    var objectTypeId: Int = 0
    var columnSpec: List<ColumnSpecModel>? = null
    val columnValueMap: MutableMap<String, String?> = mutableMapOf()
}
