/*
 * Decides which screen to open. It reads the saved UI choice, waits for the Firebase Remote Config
 * defaults to be set, and then starts either MainActivity or ShowcaseActivity. A device detected
 * as a TV always goes to MainActivity with no extras passed along. Other devices get the launching
 * intent's ACTION_LOAD, NEED_MORE_DETAIL and "query" extras copied over.
 */
package dev.into.soundboard.main.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import dev.into.soundboard.main.R
import dev.into.soundboard.main.isDeviceTV
import dev.into.soundboard.main.services.ACTION_LOAD
import dev.into.soundboard.main.services.NEED_MORE_DETAIL
import dev.into.soundboard.main.util.LocalData

class LandingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        redirect()
    }

    private fun redirect() {
        val localData = LocalData.with(this)
        // With default true, a user who has never saved a choice is sent to ShowcaseActivity.
        val selectedIsNewUi = localData.read(R.string.selected_new_ui, default = true)

        // Set RemoteConfig defaults
        val remoteConfig = Firebase.remoteConfig

        // The completion listener runs on success or failure, so navigation goes ahead even if
        // setting the defaults fails.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
            .addOnCompleteListener {
                if (isDeviceTV(this)) {
                    startActivity(Intent(this, MainActivity::class.java))
                } else {
                    startActivity(
                        handle(
                            this.intent,
                            if (selectedIsNewUi) ShowcaseActivity::class.java else MainActivity::class.java
                        )
                    )
                }
            }
    }

    private fun handle(incoming: Intent, cls: Class<*>): Intent {
        return Intent(
            this,
            cls
        ).apply {
            // Both a missing extras bundle and a missing key give null, so the key is still put
            // with a null value.
            putExtra(ACTION_LOAD, incoming.extras?.getString(ACTION_LOAD))
            putExtra(NEED_MORE_DETAIL, incoming.extras?.getString(NEED_MORE_DETAIL))
            putExtra("query", incoming.extras?.getString("query"))
        }
    }
}
