/*
 * Bundles the whole state sent in one update: visibility and collapse flags, song title,
 * participants, play state with current time and duration, placement, a tab-bar flag and nine icon
 * or avatar path strings. Only the four Boolean fields default to false.
 */
package uts.sdk.modules.helloAndroidMusicFloating

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Defaulted parameters sit between required ones, so a caller skipping any of them must pass the
 * later arguments by name.
 */
open class MusicFloatingUpdateOptions(
    @JsonNotNull
    open var visible: Boolean = false,
    @JsonNotNull
    open var collapsed: Boolean = false,
    @JsonNotNull
    open var songTitle: String,
    @JsonNotNull
    open var participants: UTSArray<MusicFloatingParticipant>,
    @JsonNotNull
    open var isPlaying: Boolean = false,
    @JsonNotNull
    open var currentTime: Number,
    @JsonNotNull
    open var duration: Number,
    @JsonNotNull
    open var placement: MusicFloatingPlacement,
    @JsonNotNull
    open var tabBarRoute: Boolean = false,
    @JsonNotNull
    open var defaultAvatarPath: String,
    @JsonNotNull
    open var closeIconPath: String,
    @JsonNotNull
    open var collapseIconPath: String,
    @JsonNotNull
    open var modeIconPath: String,
    @JsonNotNull
    open var previousIconPath: String,
    @JsonNotNull
    open var playIconPath: String,
    @JsonNotNull
    open var pauseIconPath: String,
    @JsonNotNull
    open var nextIconPath: String,
    @JsonNotNull
    open var randomIconPath: String
) : UTSObject()
