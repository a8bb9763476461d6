/*
 * Shows a floating music card on top of the current activity's content view, in either an expanded
 * layout with controls or a collapsed avatar pill. updateMusicFloating posts applyOptions to the
 * UI thread, and applyOptions drives the flow: it stores the options, makes sure a single root is
 * attached to android.R.id.content, and rebuilds the children only when the collapsed state or the
 * avatar paths change. It then refreshes the title, icons and progress and positions the root,
 * skipping the positioning while a drag is in progress. Touch listeners on the root, card, title
 * and avatars drag the whole root and report taps and the final placement, while the progress bar
 * reports seeking. Every event goes through the one callback stored by onMusicFloatingAction, and
 * all state lives in top-level variables that disposeMusicFloating resets.
 */
package uts.sdk.modules.helloAndroidMusicFloating

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.dcloud.uts.*
import io.dcloud.uts.Math

// 全局引用：根视图永远只有一个
var floatingRoot: FrameLayout? = null
/**
 * Receives every event built by emitAction; while it is null, events are dropped.
 * onMusicFloatingAction sets it and disposeMusicFloating clears it.
 */
var actionCallback: ((MusicFloatingActionEvent) -> Unit)? = null
/**
 * Holds the last options passed to applyOptions; both touch handlers read the collapsed flag,
 * title and duration from it and return false while it is null.
 */
var currentOptions: MusicFloatingUpdateOptions? = null

// UI 子控件全部提成缓存，方便高频刷新和 touch 回调
var titleView: TextView? = null
/**
 * Set only by buildExpanded, so it stays null in collapsed mode and applyProgress and
 * handleProgressTouch then do nothing.
 */
var progressTouchView: FrameLayout? = null
var progressActiveView: View? = null
var progressThumbView: View? = null
/**
 * Cached only in the expanded layout, so updateContent can swap the mode and play/pause images
 * without a rebuild.
 */
var modeImageView: ImageView? = null
var playImageView: ImageView? = null

/**
 * Null forces the next rebuildIfNeeded to rebuild; ensureRoot and disposeMusicFloating reset it to
 * null.
 */
var lastCollapsed: Boolean? = null
/**
 * The avatar key from the last rebuild, compared in rebuildIfNeeded to detect changed avatars.
 */
var lastAvatarPaths: String? = null

// finger dragging
var dragStartRawX: Number = 0.0
var dragStartRawY: Number = 0.0
/**
 * The root's margins in px at ACTION_DOWN, to which each move adds the finger offset.
 */
var dragStartLeft: Number = 0
var dragStartTop: Number = 0
/**
 * True from ACTION_DOWN until UP or CANCEL; applyOptions skips layoutRoot while it is set, so an
 * update cannot snap the root away from the finger.
 */
var dragInProgress: Boolean = false
/**
 * Becomes true once a move leaves the slop; on ACTION_UP it decides between a tap event and a
 * placement event.
 */
var dragMoved: Boolean = false
/**
 * Movement threshold in px, refreshed on every ACTION_DOWN.
 */
var dragTouchSlop: Number = 0

// 悬浮卡片的阴影高度（dp）
val FLOATING_SURFACE_ELEVATION_DP: Number = 2

/**
 * Converts dp to rounded px, for example 8 dp at density 2.75 gives 22 px.
 */
fun dp(value: Number): Int {
	val density = activityDensity()
	return Math.round(value * density).toInt()
}

fun activityDensity(): Number {
	// Without an activity the density falls back to 1, so dp and pxToDp return their input
	// unchanged.
	val activity = UTSAndroid.getUniActivity() ?: return 1
	return activity.getResources().getDisplayMetrics().density
}

/**
 * Converts px back to dp, for example 300 px at density 3 gives 100; a density of zero or less
 * returns the input as is.
 */
fun pxToDp(value: Number): Number {
	val density = activityDensity()
	if (density > 0) {
		return value / density
	}
	return value
}

fun rootParent(): FrameLayout? {
	val activity = UTSAndroid.getUniActivity() ?: return null
	val decor = activity.getWindow().getDecorView()
	// The activity's content FrameLayout is the parent of the floating root; this returns null
	// when there is no activity.
	return decor.findViewById<FrameLayout>(android.R.id.content)
}

fun removeFromParent(view: View?) {
	if (view == null) {
		return
	}
	val parent = view.getParent()
	if (parent != null) {
		// Only a FrameLayout parent is handled; a view under any other kind of parent stays
		// attached.
		val group = parent as? FrameLayout
		if (group != null) {
			group.removeView(view)
		}
	}
}

/**
 * Reuses the root while it is still a child of the current content view; otherwise it detaches the
 * old root and creates a new one.
 */
fun ensureRoot(): FrameLayout? {
	val activity = UTSAndroid.getUniActivity() ?: return null
	val parent = rootParent() ?: return null
	val oldRoot = floatingRoot
	// 旧根视图已不在当前容器中时，先从原容器移除，再重新创建
	if (oldRoot != null) {
		if (oldRoot.getParent() == parent) {
			return oldRoot
		}
		removeFromParent(oldRoot)
	}

	val root = FrameLayout(activity)
	// Starts hidden; applyOptions makes it visible only after building and positioning it.
	root.setVisibility(View.GONE)
	root.setElevation(dp(8).toFloat())
	// With clipping off, the 2 dp elevation shadows of the card and pill can draw outside their
	// bounds.
	root.setClipChildren(false)
	root.setClipToPadding(false)
	attachRootDragTouch(root)

	val params = FrameLayout.LayoutParams(dp(54), dp(54))
	params.gravity = Gravity.TOP or Gravity.START
	parent.addView(root, params)
	floatingRoot = root
	// A new root has no children, so resetting this forces rebuildIfNeeded to build on the next
	// update.
	lastCollapsed = null
	return root
}

/**
 * Nulls the cached views together with the removal, so updateContent, applyProgress and
 * handleProgressTouch never act on detached views.
 */
fun clearRootChildren(root: FrameLayout) {
	root.removeAllViews()
	titleView = null
	progressTouchView = null
	progressActiveView = null
	progressThumbView = null
	modeImageView = null
	playImageView = null
}

fun roundedBackground(color: String, radiusDp: Number): GradientDrawable {
	val drawable = GradientDrawable()
	// Color.parseColor throws on an unparseable string; every caller in this file passes a literal
	// hex color.
	drawable.setColor(Color.parseColor(color))
	drawable.setCornerRadius(dp(radiusDp).toFloat())
	return drawable
}

/** 给白色浮层补一点阴影。 */
fun applyFloatingSurfaceShadow(view: View) {
	view.setElevation(dp(FLOATING_SURFACE_ELEVATION_DP).toFloat())
}

fun cleanFilePath(path: String): String {
	if (path.startsWith("file://")) {
		return path.substring(7)
	}
	return path
}

fun setImagePath(view: ImageView?, path: String) {
	if (view == null) {
		return
	}
	val cleanPath = cleanFilePath(path)
	// An empty path clears the image; a decode that returns null keeps the previous image; a
	// thrown error clears it.
	if (cleanPath.length == 0) {
		view.setImageDrawable(null)
		return
	}
	try {
		val bitmap = BitmapFactory.decodeFile(cleanPath)
		if (bitmap != null) {
			view.setImageBitmap(bitmap)
		}
	} catch (error: Throwable) {
		view.setImageDrawable(null)
	}
}

fun transparentAction(action: String): ImageView {
	val activity = UTSAndroid.getUniActivity()!!
	val icon = ImageView(activity)
	icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
	icon.setBackgroundColor(Color.TRANSPARENT)
	icon.setClickable(true)
	// Every such button emits its action with value 0, an empty side and y 0.
	icon.setOnClickListener({ _: View? -> emitAction(action, 0, "", 0) })
	return icon
}

fun applyIconAppearance(image: ImageView, insetDp: Number, alpha: Number) {
	// The padding shrinks the icon inside its fixed box, so a larger inset draws a smaller icon.
	val p = dp(insetDp)
	image.setPadding(p, p, p, p)
	image.setAlpha(alpha.toFloat())
}

/**
 * Margins are in dp from the parent's top-left corner; the callers then override gravity and
 * margins to pin the button to the right.
 */
fun addImageButton(parent: FrameLayout, action: String, path: String, leftDp: Number, topDp: Number, widthDp: Number, heightDp: Number): ImageView {
	val button = transparentAction(action)
	setImagePath(button, path)
	val params = FrameLayout.LayoutParams(dp(widthDp), dp(heightDp))
	params.leftMargin = dp(leftDp)
	params.topMargin = dp(topDp)
	parent.addView(button, params)
	return button
}

/**
 * Draws one or two overlapping round avatars. count is min(2, participants) but at least 1, so an
 * empty list still shows the default avatar.
 */
fun buildAvatar(parent: FrameLayout, options: MusicFloatingUpdateOptions, collapsed: Boolean) {
	val activity = UTSAndroid.getUniActivity()!!
	val participants = options.participants
	var count = Math.min(2, participants.length)
	if (count <= 0) {
		count = 1
	}
	var avatarSize = 32
	if (collapsed) {
		avatarSize = 32
		if (count > 1) {
			avatarSize = 26
		}
	} else {
		avatarSize = 47
		if (count > 1) {
			avatarSize = 39
		}
	}
	// Pair sizes in dp: expanded uses 39 px avatars with the second one at offset 28, so 28 + 39 =
	// 67 matches the container width; collapsed uses 26 at offset 16, so 16 + 26 = 42.
	var containerSize = avatarSize
	if (count > 1) {
		containerSize = 67
		if (collapsed) {
			containerSize = 42
		}
	}

	val container = FrameLayout(activity)
	val params = FrameLayout.LayoutParams(dp(containerSize), dp(avatarSize))
	if (collapsed) {
		params.gravity = Gravity.CENTER
	} else {
		params.leftMargin = dp(14)
		params.topMargin = dp(15)
	}
	parent.addView(container, params)

	var i = 0
	while (i < count) {
		val slot = FrameLayout(activity)
		// Each slot is a white circle; the second avatar is inset by 1 dp inside its slot, leaving
		// a white ring where it overlaps the first.
		slot.setBackground(roundedBackground("#ffffff", avatarSize / 2))
		var offset = 0
		if (i == 1) {
			offset = 28
			if (collapsed) {
				offset = 16
			}
		}
		val slotParams = FrameLayout.LayoutParams(dp(avatarSize), dp(avatarSize))
		slotParams.leftMargin = dp(offset)
		container.addView(slot, slotParams)

		val avatar = ImageView(activity)
		avatar.setScaleType(ImageView.ScaleType.CENTER_CROP)
		avatar.setClipToOutline(true)
		avatar.setBackground(roundedBackground("#f0e8d6", avatarSize / 2))

		// For an expanded pair the second image is 39 − 2 = 37 dp, placed 1 dp in from the slot's
		// edges.
		val inset = if (i == 1 && count > 1) 1 else 0
		val avatarSizeWithInset = avatarSize - inset * 2
		val avatarParams = FrameLayout.LayoutParams(dp(avatarSizeWithInset), dp(avatarSizeWithInset))
		avatarParams.leftMargin = dp(inset)
		avatarParams.topMargin = dp(inset)
		slot.addView(avatar, avatarParams)

		var participant: MusicFloatingParticipant? = null
		if (i < participants.length) {
			participant = participants[i]
		}
		// The default avatar is used when a slot has no participant or the participant's avatar
		// string is empty.
		var avatarPath = options.defaultAvatarPath
		if (participant != null && participant.avatar.length > 0) {
			avatarPath = participant.avatar
		}
		setImagePath(avatar, avatarPath)
		i++
	}

	// The container has its own listener, so a tap on the avatars emits "toggle-collapse" when
	// collapsed or "open" when expanded, and a drag on them still moves the root.
	attachRootDragTouch(container, if (collapsed) "toggle-collapse" else "open")
}

/**
 * Builds the expanded card that fills the root: avatars on the left, then title, progress bar and
 * control row, with close at the top right and collapse at the bottom right. It caches the title,
 * progress and play/mode views for updateContent.
 */
fun buildExpanded(root: FrameLayout, options: MusicFloatingUpdateOptions) {
	val activity = UTSAndroid.getUniActivity()!!
	val card = FrameLayout(activity)
	card.setBackground(roundedBackground("#ffffff", 21))
	applyFloatingSurfaceShadow(card)

	val cardParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
	cardParams.setMargins(dp(4), dp(4), dp(4), dp(6))
	root.addView(card, cardParams)
	// A drag that starts on the card background moves the whole root.
	attachRootDragTouch(card)

	buildAvatar(card, options, false)

	val title = TextView(activity)
	title.setTextColor(Color.parseColor("#111315"))
	title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
	title.setGravity(Gravity.CENTER)
	title.setSingleLine(true)
	title.setEllipsize(TextUtils.TruncateAt.END)
	val titleParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(18))
	titleParams.leftMargin = dp(88)
	titleParams.rightMargin = dp(30)
	titleParams.topMargin = dp(8)
	card.addView(title, titleParams)
	titleView = title
	attachRootDragTouch(title)

	// The 18 dp frame gives a larger touch area than the 2 dp track drawn inside it.
	val progress = FrameLayout(activity)
	val progressParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(18))
	progressParams.leftMargin = dp(91)
	progressParams.rightMargin = dp(31)
	progressParams.topMargin = dp(27)
	card.addView(progress, progressParams)
	progressTouchView = progress

	val progressTrack = View(activity)
	progressTrack.setBackgroundColor(Color.parseColor("#d8d8d5"))
	val trackParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(2))
	trackParams.gravity = Gravity.CENTER_VERTICAL
	progress.addView(progressTrack, trackParams)

	val active = View(activity)
	active.setBackgroundColor(Color.parseColor("#111315"))
	// Starts at zero width; applyProgress sets the width once the bar has been laid out.
	val activeParams = FrameLayout.LayoutParams(0, dp(2))
	activeParams.gravity = Gravity.CENTER_VERTICAL
	progress.addView(active, activeParams)
	progressActiveView = active

	val thumb = View(activity)
	thumb.setBackground(roundedBackground("#111315", 4))
	val thumbParams = FrameLayout.LayoutParams(dp(8), dp(8))
	thumbParams.gravity = Gravity.CENTER_VERTICAL
	progress.addView(thumb, thumbParams)
	progressThumbView = thumb

	// This listener takes the touches on the bar, so dragging there seeks instead of moving the
	// root.
	progress.setOnTouchListener({ _: View?, event: MotionEvent? -> handleProgressTouch(event!!) })

	val controls = LinearLayout(activity)
	controls.setOrientation(LinearLayout.HORIZONTAL)
	controls.setGravity(Gravity.CENTER)
	val controlsParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(28))
	controlsParams.leftMargin = dp(82)
	controlsParams.rightMargin = dp(25)
	controlsParams.topMargin = dp(43)
	card.addView(controls, controlsParams)

	// actions and icons are parallel arrays: index 0 is mode, 2 is play/pause and 4 is random, and
	// only indexes 0 and 2 are cached.
	val actions = _uA("mode", "prev", "playpause", "next", "random")

	val icons = _uA(
		options.modeIconPath,
		options.previousIconPath,
		if (options.isPlaying) options.pauseIconPath else options.playIconPath,
		options.nextIconPath,
		options.randomIconPath
	)

	var index = 0
	while (index < actions.length) {
		val action = actions[index]
		val icon = transparentAction(action)
		setImagePath(icon, icons[index])
		// Play/pause gets a 28 dp box, a 3 dp inset and 3 dp side margins, and mode and random are
		// dimmed to 0.58. The row is therefore 4 × 28 + 34 = 146 dp wide, centered.
		var insetDp = 6
		if (index == 2) {
			insetDp = 3
		}
		var alpha = 1.0
		if (index == 0 || index == 4) {
			alpha = 0.58
		}
		applyIconAppearance(icon, insetDp, alpha)
		var widthDp = 24
		if (index == 2) {
			widthDp = 28
		}
		val iconParams = LinearLayout.LayoutParams(dp(widthDp), dp(24))
		var leftDp = 2
		if (index == 2) {
			leftDp = 3
		}
		iconParams.leftMargin = dp(leftDp)
		var rightDp = 2
		if (index == 2) {
			rightDp = 3
		}
		iconParams.rightMargin = dp(rightDp)
		controls.addView(icon, iconParams)
		if (index == 0) {
			modeImageView = icon
		}
		if (index == 2) {
			playImageView = icon
		}
		index++
	}

	val closeButton = addImageButton(card, "close", options.closeIconPath, 0, 6, 22, 22)
	applyIconAppearance(closeButton, 6, 0.72)
	val closeParams = closeButton.layoutParams as FrameLayout.LayoutParams
	// With right gravity the left margin is cleared, and the right margin of 7 dp sets the
	// distance from the card edge.
	closeParams.gravity = Gravity.RIGHT
	closeParams.rightMargin = dp(7)
	closeParams.leftMargin = 0
	closeButton.layoutParams = closeParams

	// The collapse button is resized to 21 dp and pinned to the bottom-right corner, 7 dp from
	// both edges.
	val collapseButton = addImageButton(card, "toggle-collapse", options.collapseIconPath, 0, 0, 22, 22)
	applyIconAppearance(collapseButton, 5, 0.78)
	val collapseParams = collapseButton.layoutParams as FrameLayout.LayoutParams
	collapseParams.width = dp(21)
	collapseParams.height = dp(21)
	collapseParams.gravity = Gravity.BOTTOM or Gravity.RIGHT
	collapseParams.rightMargin = dp(7)
	collapseParams.bottomMargin = dp(7)
	collapseParams.leftMargin = 0
	collapseParams.topMargin = 0
	collapseButton.layoutParams = collapseParams
}

/**
 * The collapsed pill uses the same margins as the card, and its centered avatars toggle the
 * collapsed state on a tap.
 */
fun buildCollapsed(root: FrameLayout, options: MusicFloatingUpdateOptions) {
	val activity = UTSAndroid.getUniActivity()!!
	val pill = FrameLayout(activity)
	pill.setBackground(roundedBackground("#ffffff", 16))
	applyFloatingSurfaceShadow(pill)

	val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
	params.setMargins(dp(4), dp(4), dp(4), dp(6))
	root.addView(pill, params)
	attachRootDragTouch(pill)
	buildAvatar(pill, options, true)
}

fun rebuildIfNeeded(root: FrameLayout, options: MusicFloatingUpdateOptions) {
	// Rebuilds only when the collapsed state or the avatars change, or the root is empty. A new
	// root resets lastCollapsed to null, so it is always rebuilt once.
	val avatarPaths = options.participants.map({ it.avatar }).joinToString("\n") + "\n" + options.defaultAvatarPath
	if (lastCollapsed == options.collapsed && lastAvatarPaths == avatarPaths && root.getChildCount() > 0) {
		return
	}
	clearRootChildren(root)
	if (options.collapsed) {
		buildCollapsed(root, options)
	} else {
		buildExpanded(root, options)
	}
	lastCollapsed = options.collapsed
	lastAvatarPaths = avatarPaths
}

fun safeDuration(options: MusicFloatingUpdateOptions): Number {
	// A duration of zero or less falls back to 100, so a currentTime of 30 maps to 0.3 instead of
	// dividing by zero.
	if (options.duration > 0) {
		return options.duration
	}
	return 100
}

fun applyProgress(options: MusicFloatingUpdateOptions) {
	val progressView = progressTouchView
	val activeView = progressActiveView
	val thumbView = progressThumbView
	// In collapsed mode these caches are null and nothing happens.
	if (progressView == null || activeView == null || thumbView == null) {
		return
	}

	// 等进度条完成布局拿到宽度后再更新
	progressView.post({
		val totalWidth = progressView.getWidth()
		if (totalWidth <= 0) {
			return@post
		}
		var progress = options.currentTime / safeDuration(options)
		// The ratio is clamped to 0..1, for example 250 / 200 = 1.25 becomes 1.
		progress = Math.max(0, Math.min(1, progress))

		val activeParams = activeView.layoutParams as FrameLayout.LayoutParams
		activeParams.width = Math.round(totalWidth * progress).toInt()
		activeView.layoutParams = activeParams

		val thumbParams = thumbView.layoutParams as FrameLayout.LayoutParams
		// The thumb travels the width minus its own 8 dp so it stays inside the bar: with 300 px,
		// a 22 px thumb and progress 0.5, the margin is round(278 × 0.5) = 139.
		thumbParams.leftMargin = Math.round(Math.max(0, totalWidth - dp(8)) * progress).toInt()
		thumbView.layoutParams = thumbParams
	})
}

/**
 * Runs on every visible update; the null-safe calls make it a no-op for the parts that the
 * collapsed layout lacks.
 */
fun updateContent(options: MusicFloatingUpdateOptions) {
	if (titleView != null) {
		titleView!!.setText(options.songTitle)
	}
	setImagePath(modeImageView, options.modeIconPath)
	setImagePath(playImageView, if (options.isPlaying) options.pauseIconPath else options.playIconPath)
	applyProgress(options)
}

fun layoutRoot(root: FrameLayout, options: MusicFloatingUpdateOptions) {
	val activity = UTSAndroid.getUniActivity()!!
	val metrics = activity.getResources().getDisplayMetrics()
	val screenWidth = metrics.widthPixels
	val parent = rootParent()
	var screenHeight = metrics.heightPixels
	if (parent != null && parent.getHeight() > 0) {
		screenHeight = parent.getHeight()
	}
	// The expanded width is the screen minus 18 dp; at 1080 px and density 3 that gives 1080 − 78
	// + 24 = 1026 px, placed 13 dp from the left.
	var width = screenWidth - dp(26) + dp(8)
	if (options.collapsed) {
		width = dp(54)
	}
	var height = dp(87)
	if (options.collapsed) {
		height = dp(54)
	}

	val params = root.layoutParams as FrameLayout.LayoutParams
	params.width = width
	params.height = height

	val safeTop = dp(44)
	val safeBottom = dp(20)
	// This amount is subtracted from maxTop, adding room below the root: 70 dp on tab bar routes,
	// otherwise 60 dp collapsed or 17 dp expanded.
	var avoidRight = 0
	if (options.tabBarRoute) {
		avoidRight = dp(70)
	} else {
		if (options.collapsed) {
			avoidRight = dp(60)
		} else {
			avoidRight = dp(17)
		}
	}
	// Example at a height of 2000 px, density 3, expanded, off a tab bar route: 2000 − 60 − 51 −
	// 261 = 1628 px. It is never below safeTop.
	var maxTop = screenHeight - safeBottom - avoidRight - height
	if (maxTop < safeTop) {
		maxTop = safeTop
	}

	var top = maxTop
	// placement.y is in dp; zero or less keeps the default bottom-most position, and any other
	// value is clamped into safeTop..maxTop.
	if (options.placement.y > 0) {
		top = dp(options.placement.y)
	}
	if (top < safeTop) {
		top = safeTop
	}
	if (top > maxTop) {
		top = maxTop
	}
	params.topMargin = top

	if (options.collapsed) {
		var left = 0
		// Collapsed, it snaps to the left edge only for "left" and to the right edge for any other
		// side, using the display width; expanded, it is fixed at 13 dp.
		if (options.placement.side != "left") {
			left = Math.max(0, screenWidth - width).toInt()
		}
		params.leftMargin = left
	} else {
		params.leftMargin = dp(13)
	}

	params.gravity = Gravity.TOP or Gravity.START
	root.layoutParams = params
	// Moves the root to the end of the content view's children so it draws above them.
	root.bringToFront()
}

fun emitAction(action: String, value: Number, side: String, y: Number) {
	if (actionCallback == null) {
		return
	}
	actionCallback!!(MusicFloatingActionEvent(action, value, side, y))
}

/**
 * Converts a touch x into a time, for example x 150 on a 300 px bar with duration 200 gives 100.
 * ACTION_UP emits "seek", CANCEL emits nothing, and every other action emits "seeking".
 */
fun handleProgressTouch(event: MotionEvent): Boolean {
	if (currentOptions == null || progressTouchView == null || currentOptions!!.songTitle.length == 0) {
		// With no options or an empty title the touch is not consumed here.
		return false
	}
	val progressView = progressTouchView!!
	val width = progressView.getWidth()
	if (width <= 0) {
		return true
	}
	var progress: Number = event.x / width
	progress = Math.max(0, Math.min(1, progress))
	val current = progress * safeDuration(currentOptions!!)
	if (event.action == MotionEvent.ACTION_CANCEL) {
		return true
	}
	if (event.action == MotionEvent.ACTION_UP) {
		emitAction("seek", current, "", 0)
	} else {
		emitAction("seeking", current, "", 0)
	}
	return true
}

fun attachRootDragTouch(view: View, tapAction: String = "") {
	// Replaces any touch listener already on the view.
	view.setOnTouchListener({ _: View?, event: MotionEvent? -> handleRootTouch(event!!, tapAction) })
}

/**
 * 处理根容器拖拽。
 * 收起时可横向拖动，松手后左右吸附；展开时 leftMargin 固定为 13dp。
 * 未发生拖动时松手会发出 tapAction 事件（为空则不发）。
 */
fun handleRootTouch(event: MotionEvent, tapAction: String = ""): Boolean {
	if (floatingRoot == null || currentOptions == null) {
		return false
	}
	val root = floatingRoot!!
	val params = root.layoutParams as FrameLayout.LayoutParams
	if (event.action == MotionEvent.ACTION_DOWN) {
		dragStartRawX = event.rawX.toDouble()
		dragStartRawY = event.rawY.toDouble()
		dragStartLeft = params.leftMargin
		dragStartTop = params.topMargin
		dragMoved = false
		dragInProgress = true
		// Uses 4 dp as the slop unless an activity is available for the system touch slop.
		var slop = dp(4)
		val context = UTSAndroid.getUniActivity()
		if (context != null) {
			slop = ViewConfiguration.get(context).scaledTouchSlop
		}
		dragTouchSlop = slop
		return true
	}
	if (event.action == MotionEvent.ACTION_MOVE) {
		val dx = event.rawX - dragStartRawX
		val dy = event.rawY - dragStartRawY
		// Small moves within the slop on both axes are ignored until one exceeds it; after that
		// every move is applied.
		if (!dragMoved && Math.abs(dx) < dragTouchSlop && Math.abs(dy) < dragTouchSlop) {
			return true
		}
		dragMoved = true

		val parent = rootParent()
		var screenWidth = UTSAndroid.getUniActivity()!!.getResources().getDisplayMetrics().widthPixels
		if (parent != null && parent.getWidth() > 0) {
			screenWidth = parent.getWidth()
		}
		var screenHeight = UTSAndroid.getUniActivity()!!.getResources().getDisplayMetrics().heightPixels
		if (parent != null && parent.getHeight() > 0) {
			screenHeight = parent.getHeight()
		}

		val minTop = dp(44)
		// The vertical limits are 44 dp from the top and 20 dp from the bottom, like safeTop and
		// safeBottom in layoutRoot but without the extra bottom room.
		val maxTop = screenHeight - root.getHeight() - dp(20)
		var newTop: Number = dragStartTop + dy.toInt()
		if (newTop > maxTop) {
			newTop = maxTop
		}
		if (newTop < minTop) {
			newTop = minTop
		}
		params.topMargin = newTop.toInt()

		// Only the collapsed pill moves sideways, kept within 0..screen width − root width; the
		// expanded card stays at 13 dp.
		if (currentOptions!!.collapsed) {
			var newLeft: Number = dragStartLeft + dx.toInt()
			if (newLeft > screenWidth - root.getWidth()) {
				newLeft = screenWidth - root.getWidth()
			}
			if (newLeft < 0) {
				newLeft = 0
			}
			params.leftMargin = newLeft.toInt()
		} else {
			params.leftMargin = dp(13)
		}
		root.layoutParams = params
		return true
	}
	if (event.action == MotionEvent.ACTION_CANCEL) {
		dragInProgress = false
		dragMoved = false
		return true
	}
	if (event.action == MotionEvent.ACTION_UP) {
		dragInProgress = false
		if (!dragMoved) {
			if (tapAction.length > 0) {
				emitAction(tapAction, 0, "", 0)
			}
			return true
		}

		val parent = rootParent()
		var screenWidth = UTSAndroid.getUniActivity()!!.getResources().getDisplayMetrics().widthPixels
		if (parent != null && parent.getWidth() > 0) {
			screenWidth = parent.getWidth()
		}
		// Picks the side by the root's center, for example 400 + 162 / 2 = 481 < 1080 / 2 gives
		// "left". A side is reported in expanded mode too, even though the margin is not changed
		// there.
		val side = if (params.leftMargin + root.getWidth() / 2 < screenWidth / 2) "left" else "right"
		if (currentOptions!!.collapsed) {
			if (side != "left") {
				params.leftMargin = Math.max(0, screenWidth - root.getWidth()).toInt()
			} else {
				params.leftMargin = 0
			}
			root.layoutParams = params
		}
		// y is reported in dp, the same unit that layoutRoot expects in placement.y.
		emitAction("placement", 0, side, pxToDp(params.topMargin))
		return true
	}
	// Other actions are not consumed.
	return false
}

/**
 * Stores the options before anything else so that touch handlers see them. Hidden options only set
 * GONE. The rebuild runs before updateContent so the caches point at the current views.
 */
fun applyOptions(options: MusicFloatingUpdateOptions) {
	currentOptions = options
	val root = ensureRoot()
	if (root == null) {
		return
	}
	if (!options.visible) {
		root.setVisibility(View.GONE)
		return
	}
	rebuildIfNeeded(root, options)
	updateContent(options)
	if (!dragInProgress) {
		layoutRoot(root, options)
	}
	root.setVisibility(View.VISIBLE)
}

// 注册悬浮窗动作回调
fun onMusicFloatingAction(callback: (MusicFloatingActionEvent) -> Unit) {
	actionCallback = callback
}

/**
 * Returns true once the work is posted to the UI thread, not after it has run; it returns false
 * only when there is no activity.
 */
fun updateMusicFloating(options: MusicFloatingUpdateOptions): Boolean {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return false
	}
	activity.runOnUiThread({ applyOptions(options) })
	return true
}

/**
 * Hides the root and clears the drag flags while keeping the views, options and callback for the
 * next update.
 */
val hideMusicFloating: () -> Unit = hide@{
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return@hide
	}
	activity.runOnUiThread({
		dragInProgress = false
		dragMoved = false
		if (floatingRoot != null) {
			floatingRoot!!.setVisibility(View.GONE)
		}
	})
}

/**
 * Removes the root and resets the shared state, so the next update builds a fresh root and has no
 * callback until one is registered again.
 */
val disposeMusicFloating: () -> Unit = dispose@{
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return@dispose
	}
	activity.runOnUiThread({
		if (floatingRoot != null) {
			clearRootChildren(floatingRoot!!)
		}
		removeFromParent(floatingRoot)
		floatingRoot = null
		currentOptions = null
		actionCallback = null
		lastCollapsed = null
		dragInProgress = false
		dragMoved = false
	})
}

// 供 JS 侧调用；同一个 UTSCallback 只包装一次，之后复用缓存的 fnJS
fun onMusicFloatingActionByJs(callback: UTSCallback) {
	// The wrapper is created once and stored in fnJS, so repeated registration with the same
	// UTSCallback passes the same function.
	onMusicFloatingAction((if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(event: MusicFloatingActionEvent) {
			callback.invoke(event)
		}
		callback.fnJS
	}) as (MusicFloatingActionEvent) -> Unit)
}

fun updateMusicFloatingByJs(options: MusicFloatingUpdateOptionsJSONObject): Boolean {
	// The fields are passed by position and must stay in the constructor's parameter order.
	return updateMusicFloating(MusicFloatingUpdateOptions(
		options.visible,
		options.collapsed,
		options.songTitle,
		options.participants,
		options.isPlaying,
		options.currentTime,
		options.duration,
		options.placement,
		options.tabBarRoute,
		options.defaultAvatarPath,
		options.closeIconPath,
		options.collapseIconPath,
		options.modeIconPath,
		options.previousIconPath,
		options.playIconPath,
		options.pauseIconPath,
		options.nextIconPath,
		options.randomIconPath
	))
}

fun hideMusicFloatingByJs() {
	// Like the Kotlin entry point, this takes effect asynchronously on the UI thread.
	hideMusicFloating()
}

fun disposeMusicFloatingByJs() {
	disposeMusicFloating()
}
