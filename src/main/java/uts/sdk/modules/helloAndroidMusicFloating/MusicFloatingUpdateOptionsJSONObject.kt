/*
 * Mirrors MusicFloatingUpdateOptions field for field as a UTSJSONObject subclass with a
 * no-argument constructor, so its values are assigned after creation instead of passed in.
 */
package uts.sdk.modules.helloAndroidMusicFloating

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class MusicFloatingUpdateOptionsJSONObject : UTSJSONObject() {
    open var visible: Boolean = false
    open var collapsed: Boolean = false
    /**
     * Reading this or any other lateinit field before assignment throws
     * UninitializedPropertyAccessException; only the four Boolean fields start with a value,
     * false.
     */
    open lateinit var songTitle: String
    open lateinit var participants: UTSArray<MusicFloatingParticipant>
    open var isPlaying: Boolean = false
    open lateinit var currentTime: Number
    open lateinit var duration: Number
    open lateinit var placement: MusicFloatingPlacement
    open var tabBarRoute: Boolean = false
    open lateinit var defaultAvatarPath: String
    open lateinit var closeIconPath: String
    open lateinit var collapseIconPath: String
    open lateinit var modeIconPath: String
    open lateinit var previousIconPath: String
    open lateinit var playIconPath: String
    open lateinit var pauseIconPath: String
    open lateinit var nextIconPath: String
    open lateinit var randomIconPath: String
}
