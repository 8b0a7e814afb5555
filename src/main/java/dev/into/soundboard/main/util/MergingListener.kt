/*
 * Callback that signals a merge has finished.
 */
package dev.into.soundboard.main.util

interface MergingListener {

    fun finishedMerging()

}
