/*
 * Holds one reported action as four required, mutable fields: action and side strings, plus a
 * numeric value and y.
 */
package uts.sdk.modules.helloAndroidMusicFloating

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MusicFloatingActionEvent(
    @JsonNotNull
    open var action: String,
    @JsonNotNull
    open var value: Number,
    @JsonNotNull
    open var side: String,
    @JsonNotNull
    open var y: Number
) : UTSObject()
