/*
 * Models a bubble tied to a sound effect whose image changes once from un_popped to a popped
 * image, and pop runs its callback only on that first change.
 */
package dev.into.soundboard.main.model

import dev.into.soundboard.main.R

import kotlin.random.Random

data class Bubble(
    val soundEffect: SoundEffect = SoundEffect.emptySoundEffect,
    var poppedState: Int = R.mipmap.un_popped
) {
    companion object {
        val poppedStates = arrayOf(
            R.mipmap.un_popped,
            R.mipmap.popped_1,
            R.mipmap.popped_2,
            R.mipmap.popped_3,
            R.mipmap.popped_4
        )
    }

    fun pop(popped: () -> Unit) {
        if (poppedState != R.mipmap.un_popped) {
            return
        }

        poppedState = poppedStates[Random.nextInt(poppedStates.size)]

        // The random pick can land on un_popped, one chance in five, which becomes popped_1, so
        // popped_1 comes up twice as often.
        if (poppedState == R.mipmap.un_popped) {
            poppedState = R.mipmap.popped_1
        }

        popped()
    }
}
