/*
 * Shows a floating batch-action bar at the bottom of the current activity's content frame, with
 * cancel, a selected-count label, select-all, move and delete controls. Callers push state through
 * updateWordCardBatch, which moves to the UI thread and runs applyOptions. applyOptions builds the
 * view tree once through ensureRoot, refreshes the labels and enabled states, then sizes the bar
 * in layoutRoot. The built views and the single action listener live in top-level variables that
 * every function here shares, so only one bar exists at a time. Taps return through emitAction as
 * a WordCardBatchActionEvent, and disposeWordCardBatch detaches the bar and clears all shared
 * state.
 */
package uts.sdk.modules.helloAndroidWordcardBatch

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.times
import io.dcloud.uts.toString

/**
 * Holds only the most recently registered listener; each registration replaces it, and dispose
 * clears it.
 */
var actionCallback: ((WordCardBatchActionEvent) -> Unit)? = null;

/**
 * Root layer attached to the content frame; later updates reuse it rather than adding a second
 * bar.
 */
var batchRoot: FrameLayout? = null;

/**
 * Child views are cached by ensureRoot so applyOptions can change their text and enabled state
 * without searching the tree.
 */
var countView: TextView? = null;

var selectAllView: TextView? = null;

var moveView: TextView? = null;

var deleteView: TextView? = null;

val ROOT_LAYER_ELEVATION_DP: Number = 8;

val SURFACE_ELEVATION_DP: Number = 2;

val SURFACE_MARGIN_DP: Number = 12;

val SURFACE_BOTTOM_DP: Number = 11;

val SURFACE_HEIGHT_DP: Number = 48;

/**
 * The shadow insets leave room inside the root so the panel's elevation shadow can draw around it.
 */
val SURFACE_SHADOW_SIDE_DP: Number = 4;

val SURFACE_SHADOW_TOP_DP: Number = 4;

val SURFACE_SHADOW_BOTTOM_DP: Number = 6;

val SURFACE_SHADOW_COLOR: String = "#2B3744";

/**
 * Falls back to 1 when there is no activity, so dp() then returns raw pixels.
 */
fun activityDensity(): Number {
	val activity = UTSAndroid.getUniActivity();
	if (activity == null) {
		return 1;
	}
	return activity.getResources().getDisplayMetrics().density;
}

/**
 * Rounds to whole pixels, e.g. 48 dp at density 2.625 gives 126 px.
 */
fun dp(value: Number): Int {
	return Math.round(value * activityDensity()).toInt();
}

/**
 * A stroke is added only when both a colour and a positive width are given; the defaults leave it
 * off.
 */
fun roundedBackground(color: String, radiusDp: Number, strokeColor: String = "", strokeDp: Number = 0): GradientDrawable {
	val drawable = GradientDrawable();
	drawable.setColor(Color.parseColor(color));
	drawable.setCornerRadius(dp(radiusDp).toFloat());
	if (strokeColor.length > 0 && strokeDp > 0) {
		drawable.setStroke(dp(strokeDp), Color.parseColor(strokeColor));
	}
	return drawable;
}

fun applySharedSurfaceShadow(view: View) {
	view.setElevation(dp(SURFACE_ELEVATION_DP).toFloat());
	// Shadow colour setters exist only from Android P; older versions keep the same elevation with
	// the default shadow colour.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
		view.setOutlineAmbientShadowColor(Color.parseColor(SURFACE_SHADOW_COLOR));
		view.setOutlineSpotShadowColor(Color.parseColor(SURFACE_SHADOW_COLOR));
	}
}

fun rootParent(): FrameLayout? {
	val activity = UTSAndroid.getUniActivity();
	if (activity == null) {
		return null;
	}
	// Uses the window's content frame, so the bar overlays the page.
	return activity.getWindow().getDecorView().findViewById<FrameLayout>(android.R.id.content);
}

fun removeFromParent(view: View?) {
	if (view == null) {
		return;
	}
	val parent = view.getParent();
	if (parent is FrameLayout) {
		parent.removeView(view);
	}
}

fun emitAction(action: String) {
	val callback = actionCallback;
	if (callback != null) {
		callback(WordCardBatchActionEvent(action));
	}
}

fun createTextAction(text: String, action: String, textColor: String, textSizeSp: Number): TextView {
	// Asserts a non-null activity; it is called only from ensureRoot, after the activity has been
	// checked.
	val activity = UTSAndroid.getUniActivity()!!;
	val view = TextView(activity);
	view.setText(text);
	view.setTextColor(Color.parseColor(textColor));
	view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp.toFloat());
	view.setGravity(Gravity.CENTER);
	view.setSingleLine(true);
	view.setClickable(true);
	view.setOnClickListener(object: View.OnClickListener {
		override fun onClick(clickedView: View) {
			emitAction(action);
		}
	});
	return view;
}

fun addFixedView(parent: LinearLayout, view: View, widthDp: Number, heightDp: Number, leftMarginDp: Number = 0) {
	val params = LinearLayout.LayoutParams(dp(widthDp), dp(heightDp));
	params.leftMargin = dp(leftMarginDp);
	parent.addView(view, params);
}

/**
 * Returns the cached root if it is still attached to the current content frame. Otherwise it
 * detaches any stale root and builds a new one, replacing the cached child views. Returns null
 * when there is no activity or content frame.
 */
fun ensureRoot(): FrameLayout? {
	val activity = UTSAndroid.getUniActivity();
	val parent = rootParent();
	if (activity == null || parent == null) {
		return null;
	}
	val existing = batchRoot;
	if (existing != null && existing.getParent() == parent) {
		return existing;
	}
	if (existing != null) {
		removeFromParent(existing);
	}
	val root = FrameLayout(activity);
	// Starts hidden; applyOptions makes it visible only after layoutRoot has sized it.
	root.setVisibility(View.GONE);
	root.setElevation(dp(ROOT_LAYER_ELEVATION_DP).toFloat());
	root.setClipToPadding(false);
	// Turning off clipping lets the panel shadow draw into the root's inset area.
	root.setClipChildren(false);
	val panel = FrameLayout(activity);
	applySharedSurfaceShadow(panel);
	panel.setBackground(roundedBackground("#ffffff", 14, "#0f000000", 1));
	panel.setPadding(dp(9), 0, dp(9), 0);
	val panelParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	// Insets the panel by the shadow sizes: 4 dp on the sides and top, 6 dp below.
	panelParams.setMargins(dp(SURFACE_SHADOW_SIDE_DP), dp(SURFACE_SHADOW_TOP_DP), dp(SURFACE_SHADOW_SIDE_DP), dp(SURFACE_SHADOW_BOTTOM_DP));
	root.addView(panel, panelParams);
	val row = LinearLayout(activity);
	row.setOrientation(LinearLayout.HORIZONTAL);
	row.setGravity(Gravity.CENTER_VERTICAL);
	panel.addView(row, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	addFixedView(row, createTextAction("取消", "cancel", "#333333", 13), 42, 34);
	val count = createTextAction("已选 0 个", "", "#222222", 12.5);
	count.setClickable(false);
	count.setGravity(Gravity.START or Gravity.CENTER_VERTICAL);
	addFixedView(row, count, 72, 34, 8);
	countView = count;
	val spacer = View(activity);
	// A zero-width weighted spacer pushes select-all, move and delete to the right end.
	row.addView(spacer, LinearLayout.LayoutParams(0, 1, 1.0f));
	val selectAll = createTextAction("全选", "selectAll", "#666666", 12.5);
	addFixedView(row, selectAll, 44, 33);
	selectAllView = selectAll;
	val move = createTextAction("移动", "move", "#111111", 13);
	move.setBackground(roundedBackground("#00ffffff", 9, "#8A8A8A", 1));
	addFixedView(row, move, 44, 33, 5);
	moveView = move;
	val delete = createTextAction("删除", "delete", "#8FBBE3", 13);
	delete.setBackground(roundedBackground("#00ffffff", 9, "#8FBBE3", 1));
	addFixedView(row, delete, 44, 33, 5);
	deleteView = delete;
	// The real width is set later in layoutRoot.
	val rootParams = FrameLayout.LayoutParams(1, dp(SURFACE_HEIGHT_DP + SURFACE_SHADOW_TOP_DP + SURFACE_SHADOW_BOTTOM_DP));
	rootParams.gravity = Gravity.START or Gravity.BOTTOM;
	parent.addView(root, rootParams);
	batchRoot = root;
	return root;
}

fun setActionEnabled(view: TextView?, enabled: Boolean) {
	if (view == null) {
		return;
	}
	view.setEnabled(enabled);
	// Disabled controls fade to 40 percent opacity.
	view.setAlpha((if (enabled) 1.0 else 0.4).toFloat());
}

fun layoutRoot(root: FrameLayout, options: WordCardBatchUpdateOptions) {
	val activity = UTSAndroid.getUniActivity()!!;
	val metrics = activity.getResources().getDisplayMetrics();
	val parent = rootParent();
	// Prefers the content frame's measured width; that width is 0 before the first layout, so the
	// display width is used instead.
	val screenWidth = if (parent != null && parent.getWidth() > 0) parent.getWidth() else metrics.widthPixels;
	val params = root.getLayoutParams() as FrameLayout.LayoutParams;
	// The visible surface keeps 12 dp side margins with a 288 dp floor. For example, density 2 and
	// width 1080 px give max(576, 1080 − 32) = 1048 px.
	params.width = Math.max(dp(280 + SURFACE_SHADOW_SIDE_DP * 2), screenWidth - dp((SURFACE_MARGIN_DP - SURFACE_SHADOW_SIDE_DP) * 2)).toInt();
	params.height = dp(SURFACE_HEIGHT_DP + SURFACE_SHADOW_TOP_DP + SURFACE_SHADOW_BOTTOM_DP);
	params.leftMargin = dp(SURFACE_MARGIN_DP - SURFACE_SHADOW_SIDE_DP);
	// A negative inset counts as 0; adding 5 dp to the 6 dp bottom shadow inset places the panel
	// 11 dp above the inset.
	params.bottomMargin = (Math.max(0, options.bottomInsetPx.toInt()) + dp(SURFACE_BOTTOM_DP - SURFACE_SHADOW_BOTTOM_DP)).toInt();
	params.gravity = Gravity.START or Gravity.BOTTOM;
	root.setLayoutParams(params);
	// Keeps the bar above views added to the same frame later.
	root.bringToFront();
}

fun applyOptions(options: WordCardBatchUpdateOptions) {
	val root = ensureRoot();
	if (root == null) {
		return;
	}
	// Hiding skips all label and layout updates.
	if (!options.visible) {
		root.setVisibility(View.GONE);
		return;
	}
	val count = countView;
	if (count != null) {
		// A negative count is shown as 0.
		count.setText("已选 " + Math.max(0, options.selectedCount.toInt()).toString(10) + " 个");
	}
	val selectAll = selectAllView;
	if (selectAll != null) {
		selectAll.setText(if (options.allSelected) "取消全选" else "全选");
	}
	// Move and delete are enabled only when at least one item is selected.
	val selectedEnabled = options.selectedCount > 0;
	setActionEnabled(moveView, selectedEnabled);
	setActionEnabled(deleteView, selectedEnabled);
	layoutRoot(root, options);
	root.setVisibility(View.VISIBLE);
}

fun onWordCardBatchAction(callback: (WordCardBatchActionEvent) -> Unit) {
	actionCallback = callback;
}

/**
 * Returns false without an activity. Otherwise it returns true once the work is handed to the UI
 * thread, which can be before the bar has changed.
 */
val updateWordCardBatch: (options: WordCardBatchUpdateOptions) -> Boolean = fun(options: WordCardBatchUpdateOptions): Boolean {
	val activity = UTSAndroid.getUniActivity() ?: return false;
	activity.runOnUiThread(fun(){
		applyOptions(options);
	});
	return true;
}

val hideWordCardBatch: () -> Unit = fun() {
	val activity = UTSAndroid.getUniActivity();
	if (activity == null) {
		return;
	}
	activity.runOnUiThread(fun(){
		val root = batchRoot;
		if (root != null) {
			root.setVisibility(View.GONE);
		}
	});
}

/**
 * Clears the cached views and the listener on the UI thread, so the next update rebuilds the bar
 * and no taps are reported until a listener is registered again.
 */
val disposeWordCardBatch: () -> Unit = fun() {
	val activity = UTSAndroid.getUniActivity();
	if (activity == null) {
		return;
	}
	activity.runOnUiThread(fun(){
		removeFromParent(batchRoot);
		batchRoot = null;
		countView = null;
		selectAllView = null;
		moveView = null;
		deleteView = null;
		actionCallback = null;
	});
}

fun onWordCardBatchActionByJs(callback: UTSCallback) {
	// Caches the wrapper in fnJS so that registering the same callback again reuses one function.
	onWordCardBatchAction(if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(event: WordCardBatchActionEvent) {
			callback(event);
		};
		callback.fnJS
	} as (event: WordCardBatchActionEvent) -> Unit);
}

fun updateWordCardBatchByJs(options: WordCardBatchUpdateOptionsJSONObject): Boolean {
	// Copies the JSON fields into a typed options object before delegating.
	return updateWordCardBatch(WordCardBatchUpdateOptions(visible = options.visible, selectedCount = options.selectedCount, allSelected = options.allSelected, bottomInsetPx = options.bottomInsetPx));
}

fun hideWordCardBatchByJs() {
	hideWordCardBatch();
}

fun disposeWordCardBatchByJs() {
	disposeWordCardBatch();
}
