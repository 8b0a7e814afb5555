// Stand-in for Firebase's FirebaseInitProvider: Android creates it when the app starts, and it keeps
// the application Context for the Firebase stand-ins (Remote Config reads its XML defaults with it).
package com.google.firebase.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

class FirebaseInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        context?.applicationContext?.let { appContext = it }
        return false
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<String>?): Int = 0

    internal companion object {
        @Volatile
        private var appContext: Context? = null

        // Robolectric does not create the manifest's providers at start-up (only when their
        // authority is first used), so the running application is asked for when onCreate never ran.
        fun applicationContext(): Context? = appContext ?: try {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication")
                .invoke(null) as Context?
        } catch (e: Exception) {
            null
        }
    }
}
