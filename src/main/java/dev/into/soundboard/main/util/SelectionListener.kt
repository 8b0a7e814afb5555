/*
 * Callback contract for reporting a chosen sound effect with a purpose code, stats changes and tag
 * picks; the purpose codes are the FOR_ constants below.
 */
package dev.into.soundboard.main.util

import dev.into.soundboard.main.model.SoundEffect

interface SelectionListener {
    fun effectSelected(simpleEffect: SoundEffect.SimpleEffect = SoundEffect.emptySoundEffect.simple, selectedFor: Int)
    fun statsChanged()
    fun tagSelected(tag: String)

}

const val FOR_RINGTONE = 0
const val FOR_INFO = 1
const val FOR_SHARE_VIDEO = 2
const val FOR_DOWNLOAD = 3
const val FOR_PLAYLIST = 4
const val FOR_SHARE = 5
