/*
 * Lets the user grant write access to external storage. The grant button requests
 * WRITE_EXTERNAL_STORAGE with request code 1. Both the initial check in onCreate and the result
 * callback go through changeGrantedState, which disables the button and shows green text when the
 * permission is granted, and red text otherwise.
 */
package dev.into.soundboard.main.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import dev.into.soundboard.main.R
import kotlinx.android.synthetic.main.activity_permission_request.*

class PermissionRequest : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_permission_request)

    grant.setOnClickListener {
      ActivityCompat.requestPermissions(this,
          arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
          1)
    }
    /* If already granted, disable clicking the button and etc. */
    changeGrantedState(ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
  }

  // The denied branch leaves the button's enabled state as it is, so the user can request again
  // after a denial.
  private fun changeGrantedState(granted: Boolean) = if (granted) {
    grant.isEnabled = false
    status.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_light))
    status.text = getString(R.string.permission_granted)
  } else {
    status.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light))
    status.text =
        getString(R.string.permission_not_granted)
  }

  override fun onRequestPermissionsResult(requestCode: Int,
                                          permissions: Array<out String>,
                                          grantResults: IntArray) {
    // Only code 1 matches the button's request. An empty grantResults, as when the request is
    // interrupted, counts as not granted.
    if (requestCode == 1) changeGrantedState(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }
}
