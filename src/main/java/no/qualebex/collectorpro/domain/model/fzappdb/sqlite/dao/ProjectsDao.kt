/*
 * Stores the project list in the local projects table and reads it back. insertProjectData
 * replaces the whole table with the given list and records under "hasProject" in RunTimeConfig
 * whether any project was stored. The two query methods return open cursors over that table, or
 * null when SQLite throws, and the caller must close them.
 */
package no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.retrofit.projects.ProjectItemDto

import org.json.JSONException

/**
 * Projects Data Access Object.
 */
object ProjectsDao {


    const val DB_PROJECTS_TABLE = "projects"
    const val DB_PROJECTS_ID = "_id"
    const val DB_PROJECTS_TITLE = "title"
    const val DB_PROJECTS_STATUS = "status"
    const val DB_PROJECTS_DESCRIPTION = "description"
    const val DB_PROJECTS_UNIQUEID = "uniqueid"


    /**
     * Returns _id and title of every project whose status is not 100. Rows with a NULL status are
     * left out too, because NULL != 100 is not true in SQL.
     */
    fun getProjectItemsWithoutStatus100(db: SQLiteDatabase, tag: String): Cursor? {
        var result: Cursor? = null
       try { result = db.query(DB_PROJECTS_TABLE,
                arrayOf(DB_PROJECTS_ID, DB_PROJECTS_TITLE),
                "$DB_PROJECTS_STATUS != 100",
                null, null, null, null)
        } catch (e:SQLiteException) {LogUtility.e(tag,e)}
        return result
    }

        /**
         * Looks up the title of the project whose _id equals id, with id bound as an argument. The
         * cursor is empty when no project has that id.
         */
        fun getProjectItemTitle(id:String, db: SQLiteDatabase, tag: String): Cursor? {
        var result: Cursor? = null
        try { result = db.query(DB_PROJECTS_TABLE,
                arrayOf(DB_PROJECTS_TITLE),
                "$DB_PROJECTS_ID = ?",
                arrayOf(id), null, null, null)
        } catch (e:SQLiteException) {LogUtility.e(tag, e)}
        return result
    }



    /**
     * Every row is deleted first, so rows from earlier calls never remain. An empty list leaves
     * the table empty and hasProject false.
     */
    fun insertProjectData(projectList: List<ProjectItemDto>, runTimeConfig: RunTimeConfig, db: SQLiteDatabase, tag: String){

        // Delete existing project records.
        db.delete(DB_PROJECTS_TABLE, null, null)

        // If there are no project data record on device, then set project state to be false, and return.
        if (projectList.isEmpty()){
            runTimeConfig.setBoolean("hasProject", false)
            return
        }

        // Inserting project data record to the Database.
        val projectValues = ContentValues()
        try {
            for (i in projectList.indices) {
                val projectItem = projectList[i]
                projectValues.put(DB_PROJECTS_ID, projectItem.id)
                projectValues.put(DB_PROJECTS_TITLE, projectItem.title)
                projectValues.put(DB_PROJECTS_DESCRIPTION, projectItem.description)
                projectValues.put(DB_PROJECTS_UNIQUEID, projectItem.uniqueId)
                projectValues.put(DB_PROJECTS_STATUS, projectItem.status)
                db.insert(DB_PROJECTS_TABLE, null, projectValues)
                projectValues.clear()
            }
            // Set project state to be true.
            runTimeConfig.setBoolean("hasProject", true)
            LogUtility.d(tag, "${projectList.size} projects added.")
        }catch(e : JSONException){
            LogUtility.e(tag,e)
        }
    }

}
