/*
 * Drives the word-card batch bar through its JS entry points and checks the bar it adds to the
 * content frame and the actions it reports. Each test registers one recording callback. update
 * pushes a selection count and a 48 px bottom inset, then settles. The helpers take the bar as the
 * frame's last child and find its buttons by their exact text. tap sends a down and an up at a
 * view's centre through Host.touch instead of calling performClick.
 */
package uts.sdk.modules.helloAndroidWordcardBatch

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.Host

@RunWith(RobolectricTestRunner::class)
class WordcardBatchTest {
	private lateinit var content: FrameLayout
	private lateinit var events: Host.Calls

	@Before
	fun start() {
		Host.start()
		content = Host.activity.findViewById<FrameLayout>(android.R.id.content)!!
		events = Host.Calls()
		onWordCardBatchActionByJs(events.callback)
	}

	private fun update(count: Number, all: Boolean = false, show: Boolean = true): Boolean {
		val shown = Host.fromJs {
			updateWordCardBatchByJs(WordCardBatchUpdateOptionsJSONObject().apply {
				visible = show
				selectedCount = count
				allSelected = all
				bottomInsetPx = 48
			})
		}
		Host.settle()
		return shown
	}

	private fun bar(): View = content.getChildAt(content.childCount - 1)

	/**
	 * single() fails when no view or several views carry the text, so every label lookup also
	 * asserts that the label exists.
	 */
	private fun label(text: String): TextView =
		Host.views(bar()).filterIsInstance<TextView>().single { it.text.toString() == text }

	private fun tap(view: View) = Host.touch(view, view.width / 2f to view.height / 2f, view.width / 2f to view.height / 2f)

	private fun actions() = events.values.map { (it as WordCardBatchActionEvent).action }

	@Test
	fun showsTheBarAtTheBottomWithTheSelection() {
		assertTrue(update(3))
		val params = bar().layoutParams as FrameLayout.LayoutParams
		assertEquals(View.VISIBLE, bar().visibility)
		// The bottom margin is expected to be the given 48 px inset plus a 5 dp gap.
		assertEquals(48 + dp(5), params.bottomMargin)
		assertEquals(android.view.Gravity.BOTTOM, params.gravity and android.view.Gravity.VERTICAL_GRAVITY_MASK)
		assertTrue(label("已选 3 个").isShown)
		assertTrue(label("全选").isEnabled)
		assertTrue(label("移动").isEnabled && label("删除").isEnabled)
	}

	@Test
	fun emptySelectionsDisableMoveAndDelete() {
		update(0, all = true)
		assertFalse(label("移动").isEnabled || label("删除").isEnabled)
		// This is a lookup only: with allSelected, the select-all button must read 取消全选.
		label("取消全选")
		// A negative count is expected to be shown as 0. Taps on move and delete with nothing
		// selected must report nothing.
		update(-2)
		label("已选 0 个")
		tap(label("移动"))
		tap(label("删除"))
		assertEquals(emptyList<String>(), actions())
	}

	@Test
	fun reportsButtonTapsButNotTheCountLabel() {
		update(2)
		// The count label is tapped last and must report nothing, so only the four button actions
		// are expected.
		for (text in listOf("取消", "全选", "移动", "删除", "已选 2 个")) tap(label(text))
		assertEquals(listOf("cancel", "selectAll", "move", "delete"), actions())
	}

	@Test
	fun hideHidesAndDisposeRemovesTheBarAndDropsTheCallback() {
		update(1)
		val shown = bar()
		Host.fromJs { hideWordCardBatchByJs() }
		Host.idleMain()
		assertEquals(View.GONE, shown.visibility)
		Host.fromJs { disposeWordCardBatchByJs() }
		Host.idleMain()
		assertEquals(null, shown.parent)
		update(1)
		tap(label("取消"))
		assertEquals(emptyList<String>(), actions())

		UTSAndroid.uniActivity = null
		assertFalse(update(1))
	}
}
