/*
 * Keeps one SQLiteOpenHelper for the current application context, created by getInstance on first
 * use. insert writes one row per event, with the event's context data as JSON text. The table is
 * created when the database is first opened, and a version change drops it along with every stored
 * event.
 */
package app.threat

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The reported threat events, kept in an SQLite database of the application. */
internal class ThreatEventStore private constructor(val appContext: Context) :
    SQLiteOpenHelper(appContext, DATABASE, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (id TEXT PRIMARY KEY, name TEXT NOT NULL, data TEXT, timestamp INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE")
        onCreate(db)
    }

    fun insert(event: ThreatEvent) {
        val values = ContentValues().apply {
            put("id", event.eventId)
            put("name", event.name)
            put("data", event.data?.toString())
            put("timestamp", event.timestamp)
        }
        // id is the primary key, so inserting the same event id twice throws SQLException.
        writableDatabase.insertOrThrow(TABLE, null, values)
    }

    companion object {
        const val DATABASE = "mobileprotect_events.db"
        const val TABLE = "threat_events"
        private const val VERSION = 1

        private var instance: ThreatEventStore? = null

        /** One store for the application of [context]. */
        @Synchronized
        fun getInstance(context: Context): ThreatEventStore {
            val appContext = context.applicationContext ?: context
            // Compared by identity: the same application context reuses the instance, and any
            // other context replaces it.
            return instance?.takeIf { it.appContext === appContext }
                ?: ThreatEventStore(appContext).also { instance = it }
        }
    }
}
