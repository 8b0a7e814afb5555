/*
 * Empty FileProvider subclass; all behavior comes from androidx FileProvider.
 */
package dev.into.soundboard.main.util

import androidx.core.content.FileProvider

class SoundBoardProvider : FileProvider() {

}
