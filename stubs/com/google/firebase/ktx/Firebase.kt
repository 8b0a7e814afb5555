// Stand-in for the Firebase KTX entry object, which the ktx extension properties hang off.
package com.google.firebase.ktx

object Firebase
