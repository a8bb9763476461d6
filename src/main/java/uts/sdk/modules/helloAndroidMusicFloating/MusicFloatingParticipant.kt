/*
 * Pairs an id string with an avatar string; both fields are required and mutable.
 */
package uts.sdk.modules.helloAndroidMusicFloating

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MusicFloatingParticipant(
    @JsonNotNull
    open var id: String,
    @JsonNotNull
    open var avatar: String
) : UTSObject()
