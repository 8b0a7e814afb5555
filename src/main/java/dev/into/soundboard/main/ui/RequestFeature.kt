/*
 * Reuses the RequestSound screen for feature requests, changing the request tag to "[FEATURE]" and
 * setting the feature title and description after the parent's setup.
 */
package dev.into.soundboard.main.ui

import android.os.Bundle
import android.widget.TextView
import dev.into.soundboard.main.R

class RequestFeature : RequestSound() {

    override var requestType: String = "[FEATURE]"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = getString(R.string.feature_request_title)
        findViewById<TextView>(R.id.request_descr).text = getString(R.string.feature_request_description)
    }

}
