/*
 * Drives the floating music card through its JS-facing entry points inside a Robolectric activity,
 * then checks the views it adds to the content frame and the events it reports. Each test starts
 * the host and registers one recording callback with onMusicFloatingActionByJs. It then pushes
 * options through update, which wraps the call in Host.fromJs and settles before any helper reads
 * the card. The helpers find the card, its control row, its avatars and the module's
 * progressTouchView and progressActiveView by position, type or scale type.
 */
package uts.sdk.modules.helloAndroidMusicFloating

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.Host

@RunWith(RobolectricTestRunner::class)
class MusicFloatingTest {
	private lateinit var content: FrameLayout
	private lateinit var events: Host.Calls

	@Before
	fun start() {
		Host.start()
		content = Host.activity.findViewById<FrameLayout>(android.R.id.content)!!
		events = Host.Calls()
		onMusicFloatingActionByJs(events.callback)
	}

	private fun update(collapse: Boolean = false, side: String = "right", y: Number = 0, people: Int = 2): Boolean {
		val shown = Host.fromJs {
			updateMusicFloatingByJs(MusicFloatingUpdateOptionsJSONObject().apply {
				visible = true
				collapsed = collapse
				songTitle = "晴天"
				participants = _uA(MusicFloatingParticipant("u1", Host.png("avatar_1", 0xE57373)), MusicFloatingParticipant("u2", "")).apply { subList(people, size).clear() }
				isPlaying = true
				currentTime = 30
				duration = 120
				placement = MusicFloatingPlacement(side, y)
				defaultAvatarPath = Host.png("avatar_default", 0x9E9E9E)
				closeIconPath = Host.png("close", 0x424242)
				collapseIconPath = Host.png("collapse", 0x616161)
				modeIconPath = Host.png("mode", 0x1E88E5)
				previousIconPath = Host.png("previous", 0x43A047)
				playIconPath = Host.png("play", 0xFB8C00)
				pauseIconPath = "file://" + Host.png("pause", 0x8E24AA)
				nextIconPath = Host.png("next", 0x00ACC1)
				randomIconPath = Host.png("random", 0xF4511E)
			})
		}
		Host.settle()
		return shown
	}

	/**
	 * Takes the newest child of the content frame as the card, so any view added after the card
	 * would be picked instead.
	 */
	private fun card(): FrameLayout = content.getChildAt(content.childCount - 1) as FrameLayout

	private fun params() = card().layoutParams as FrameLayout.LayoutParams

	/**
	 * single() fails the test unless the card holds exactly one LinearLayout, which is taken to be
	 * the control row.
	 */
	private fun controls(): List<View> = Host.views(card()).filterIsInstance<LinearLayout>().single().let { row -> (0 until row.childCount).map { row.getChildAt(it) } }

	/**
	 * Avatars are told apart from the control icons only by their CENTER_CROP scale type.
	 */
	private fun avatars() = Host.views(card()).filterIsInstance<ImageView>().filter { it.scaleType == ImageView.ScaleType.CENTER_CROP }

	private fun reported() = events.values.map { it as MusicFloatingActionEvent }

	@Test
	fun showsTheExpandedCardWithTitleAvatarsControlsAndProgress() {
		assertTrue(update())
		assertEquals(View.VISIBLE, card().visibility)
		assertTrue(Host.views(card()).filterIsInstance<TextView>().single().let { it.text == "晴天" && it.isShown })
		assertEquals(2, avatars().size)
		assertEquals(5, controls().size)
		assertTrue(avatars().plus(controls().map { it as ImageView }).all { it.drawable != null })
		val track = progressTouchView!!
		assertTrue(track.width > 0)
		// With currentTime 30 and duration 120, the active bar should be a quarter of the track,
		// rounded: a 400 px track gives 100.
		assertEquals(Math.round(track.width * 0.25).toInt(), progressActiveView!!.width)
		assertEquals(dp(13), params().leftMargin)
		// The expected top is the content height minus three dp amounts, so a change to any of
		// those sizes in the module must be mirrored here.
		assertEquals(content.height - dp(20) - dp(17) - dp(87), params().topMargin)
		update(people = 1)
		assertEquals(1, avatars().size)
	}

	@Test
	fun theCollapsedPillSnapsToTheChosenEdge() {
		update(collapse = true)
		assertEquals(listOf(dp(54), dp(54)), listOf(card().width, card().height))
		// The collapsed pill is 54 dp wide, so on the right side its left margin is the screen
		// width minus 54 dp, and it sits flush with the edge.
		assertEquals(content.resources.displayMetrics.widthPixels - dp(54), params().leftMargin)
		update(collapse = true, side = "left", y = 60)
		assertEquals(listOf(0, dp(60)), listOf(params().leftMargin, params().topMargin))

		UTSAndroid.uniActivity = null
		assertFalse(update())
	}

	@Test
	fun reportsControlTapsAndSeeksClampedToTheSong() {
		update()
		controls().forEach { it.performClick() }
		// The close and collapse buttons are the clickable ImageViews laid out with FrameLayout
		// params outside the row, and their events follow the five row events.
		Host.views(card()).filterIsInstance<ImageView>().filter { it.layoutParams is FrameLayout.LayoutParams && it.isClickable }.forEach { it.performClick() }
		assertEquals(listOf("mode", "prev", "playpause", "next", "random", "close", "toggle-collapse"), reported().map { it.action })

		events.values.clear()
		val track = progressTouchView!!
		val half = track.width / 2f
		// The first touch goes down at 0, moves to the middle and lifts there, giving seeking 0,
		// seeking 60 and seek 60. The second goes down 40 px left of the track and lifts at three
		// widths, and both values are clamped to 0 and 120.
		Host.touch(track, 0f to 5f, half to 5f, half to 5f)
		Host.touch(track, -40f to 5f, track.width * 3f to 5f)
		assertEquals(listOf("seeking", "seeking", "seek", "seeking", "seek"), reported().map { it.action })
		assertEquals(listOf(0.0, 60.0, 60.0, 0.0, 120.0), reported().map { it.value.toDouble() })
	}

	@Test
	fun dragsReportThePlacementAndATapTogglesTheCollapsedCard() {
		update(collapse = true, y = 100)
		val startTop = params().topMargin
		// The drag moves 10 px down and far left, so the card should snap to the left edge and its
		// top should grow by 30 px. The single placement event reports y as that top divided by
		// the display density.
		Host.touch(card(), 10f to 10f, -100f to 40f, -250f to 40f, -250f to 40f)
		assertEquals(listOf(0, startTop + 30), listOf(params().leftMargin, params().topMargin))
		val placement = reported().single()
		assertEquals(listOf("placement", "left"), listOf(placement.action, placement.side))
		assertEquals((startTop + 30) / content.resources.displayMetrics.density.toDouble(), placement.y.toDouble(), 0.001)

		events.values.clear()
		// The avatars' grandparent takes the tap. Moving only 1 px between down and up still
		// counts as a tap and toggles collapse.
		val avatarsBox = avatars().first().parent.parent as View
		Host.touch(avatarsBox, 5f to 5f, 6f to 5f)
		assertEquals(listOf("toggle-collapse"), reported().map { it.action })
	}

	@Test
	fun hideHidesAndDisposeRemovesTheCardAndDropsTheCallback() {
		update()
		val shown = card()
		Host.fromJs { hideMusicFloatingByJs() }
		Host.idleMain()
		assertEquals(View.GONE, shown.visibility)
		Host.fromJs { disposeMusicFloatingByJs() }
		Host.idleMain()
		// Once disposed, the card is detached. The next update builds a fresh card, and tapping it
		// reports nothing because dispose dropped the callback.
		assertEquals(null, shown.parent)
		update()
		controls().first().performClick()
		assertEquals(emptyList<MusicFloatingActionEvent>(), reported())
	}
}
