/*
 * Holds a side string and a numeric y, the same pair the action event carries.
 */
package uts.sdk.modules.helloAndroidMusicFloating

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MusicFloatingPlacement(
    @JsonNotNull
    open var side: String,
    @JsonNotNull
    open var y: Number
) : UTSObject()
