/*
 * Builds SQLite statement text from a table name and column names, leaving each value as a ?
 * placeholder to bind later. Every builder appends a separator after each item and then cuts the
 * last two characters, so require rejects empty input first.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite

object ModelUtility {

    @JvmStatic
    fun createInsert(tableName: String?, columnList: HashMap<String, String>?): String {
        require(tableName != null && columnList != null && columnList.size != 0)
        val result = StringBuilder()
        result.append("INSERT INTO ")
        result.append(tableName)
        result.append(" (")
        // Placeholders follow this entry order, and a HashMap does not keep insertion order, so
        // bound values must follow the same iteration.
        for ((key, _) in columnList.entries)
            result.append("'").append(key).append("' ,")
        // Cuts the trailing space and comma: for keys a and b the text becomes INSERT INTO t ('a'
        // ,'b' and ends as VALUES(  ? , ?).
        result.delete(result.length - 2, result.length)

        result.append(") VALUES( ")

        for (i in 0 until columnList.size) {
            result.append(" ? ,")
        }
        result.delete(result.length - 2, result.length)

        result.append(")")

        return result.toString()
    }

    fun createInsert(tableName: String?, columnNames: Array<String>?):String{
        require(tableName != null && columnNames != null && columnNames.isNotEmpty())

        val result = StringBuilder()
        result.append("INSERT INTO ")
        result.append(tableName)
        result.append(" (")
        for ( name in columnNames)
            result.append(name).append(" ,")
        result.delete(result.length - 2, result.length)

        result.append(") VALUES( ")

        for (i in columnNames.indices)
             result.append(" ? ,")

        result.delete(result.length - 2, result.length)

        result.append(")")
        return result.toString()
    }

    @JvmStatic
    fun createTableQuery(tableName: String?, columnList: HashMap<String, String>?) : String {
        require(tableName != null && columnList != null && columnList.size != 0)
        val result = StringBuilder()
        result.append("CREATE TABLE IF NOT EXISTS ")
        result.append(tableName)
        result.append(" (")
        // The value is written after the quoted name as the column definition, so an entry id to
        // INTEGER becomes 'id' INTEGER.
        for ((key, value) in columnList.entries) {
            result.append("'").append(key).append("' ").append(value)
                .append(" ,")
        }
        result.delete(result.length - 2, result.length)
        result.append(")")
        return result.toString()
    }

}
