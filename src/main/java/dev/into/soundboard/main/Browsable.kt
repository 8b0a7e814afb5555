/*
 * Routes an incoming URI: if its second path segment is "list" and it has a tag query parameter,
 * LandingActivity starts with a load-tag action and the tag as "query". Nothing is shown here.
 */
package dev.into.soundboard.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import dev.into.soundboard.main.services.ACTION_LOAD
import dev.into.soundboard.main.services.LOAD_TAG
import dev.into.soundboard.main.ui.LandingActivity

class Browsable : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.data != null){
            logWith(intent.data.toString(), "intodevData")
            logWith("path segments ${intent.data?.pathSegments}", "intodevData")
            // Index 1 is the second segment, so a path like /x/list matches; a missing segment
            // becomes "" and fails.
            if (intent.data?.pathSegments?.getOrNull(1) ?: "" == "list"){
                if ((intent.data?.queryParameterNames ?: setOf()).contains("tag")){
                    val intentToMain = Intent(this, LandingActivity::class.java)
                    intentToMain.putExtra(ACTION_LOAD, LOAD_TAG)
                    val tag = intent.data?.getQueryParameter("tag") ?: ""
                    logWith(tag, "intodevData")
                    intentToMain.putExtra("query", Uri.decode(tag))
                    startActivity(intentToMain)
                }
            }
        }
        // Runs whether or not the URI matched, so this activity never stays open.
        finish()
    }
}
