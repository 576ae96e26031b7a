/*
 * Builds the on-screen emulator controls and the game-screen container from a pad profile, using
 * the layout values that a ControlLayoutStore loads for each orientation. The module creates a
 * RuntimeOverlay of control views and a RuntimeScreenLayer that sizes and places its children as
 * the screen. It keeps only weak references to the latest of each, so later fill-height changes,
 * editor completion and action refreshes reach them while they are alive. Touches reach
 * Host.onInput and Host.onAction either through the overlay's own hit testing or through per-view
 * listeners. Directional controls turn pointer positions into bit masks and report only the bits
 * that changed, and each measure pass must precede layout because layout reuses measured sizes and
 * loaded values.
 */
package com.pelririo.nelkanoandroid.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelririo.nelkanoandroid.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class EmulationControlsModule
{
	/**
	 * Fixed base size in dp for every runtime system action button; the overlay uses it in place
	 * of the item's own widthDp and heightDp before applying the stored and viewport scales.
	 */
	static final float SYSTEM_ACTION_WIDTH_DP = 44.0f;
	static final float SYSTEM_ACTION_HEIGHT_DP = 44.0f;
	static final float SYSTEM_ACTION_VISIBLE_WIDTH_DP = 35.2f;
	static final float SYSTEM_ACTION_VISIBLE_HEIGHT_DP = 38.9f;
	private static final String NDS_TOUCH_LOG_TAG = "NelkanoNdsTouch";
	/**
	 * Read once when the class initializes, so changing the log property later has no effect on
	 * this process.
	 */
	private static final boolean NDS_TOUCH_LOG = Log.isLoggable(NDS_TOUCH_LOG_TAG, Log.DEBUG);

	private final Context context;
	private final ControlLayoutStore store;
	/**
	 * Remembered here so a layer created later starts with the last value set, even if no layer
	 * existed when it was set.
	 */
	private boolean runtimeScreenFillHeight;
	/**
	 * Weak so the module does not keep a detached overlay alive; get() returns null once it is
	 * collected, and every caller checks for that.
	 */
	private WeakReference<RuntimeOverlay> runtimeOverlay = new WeakReference<>(null);
	private WeakReference<RuntimeScreenLayer> runtimeScreenLayer = new WeakReference<>(null);

	/**
	 * Callbacks the control views use to ask whether an action is shown or active and to report
	 * presses, releases and action clicks.
	 */
	public interface Host
	{
		boolean isActionAvailable(EmulationControlsCatalog.Action action);
		boolean isActionActive(EmulationControlsCatalog.Action action);
		void onAction(EmulationControlsCatalog.Action action);
		default void onActionVisibility(EmulationControlsCatalog.Action action, boolean visible) {}
		/**
		 * Optional label for text-rendered actions; null keeps the current text.
		 */
		default String actionText(EmulationControlsCatalog.Action action) { return null; }
		void onInput(EmulationControlsCatalog.Input input, boolean pressed, long eventTime);
	}

	public EmulationControlsModule(Context context, SharedPreferences preferences)
	{
		this.context = context;
		store = new ControlLayoutStore(preferences);
	}

	/**
	 * Each call replaces the tracked overlay, so an earlier overlay keeps working but no longer
	 * receives reloadLayout or refreshActions from this module.
	 */
	public View createRuntimeOverlay(String padProfile, Host host)
	{
		EmulationControlsCatalog.Profile profile = EmulationControlsCatalog.profile(padProfile);
		RuntimeOverlay overlay = new RuntimeOverlay(context, profile, store, host);
		runtimeOverlay = new WeakReference<>(overlay);
		return overlay;
	}

	/**
	 * The new layer starts with the current runtimeScreenFillHeight and becomes the only layer
	 * that later fill-height changes and editor reloads reach.
	 */
	public RuntimeScreenLayer createRuntimeScreenLayer(String padProfile)
	{
		EmulationControlsCatalog.Profile profile = EmulationControlsCatalog.profile(padProfile);
		RuntimeScreenLayer layer = new RuntimeScreenLayer(context, profile, store, runtimeScreenFillHeight);
		runtimeScreenLayer = new WeakReference<>(layer);
		return layer;
	}

	/**
	 * The flag is stored before the layer lookup so it holds for later layers even when none is
	 * alive now.
	 */
	public void setRuntimeScreenFillHeight(boolean fillHeight)
	{
		runtimeScreenFillHeight = fillHeight;
		RuntimeScreenLayer layer = runtimeScreenLayer.get();
		if (layer != null)
			layer.setFillHeight(fillHeight);
	}

	/**
	 * When the editor finishes, both tracked views drop their cached orientation so their next
	 * measure re-reads the store, and only then does the optional onDone run.
	 */
	public void showEditor(String padProfile, Runnable onDone)
	{
		ControlEditorDialog.show(context, store, padProfile, () -> {
			RuntimeOverlay overlay = runtimeOverlay.get();
			if (overlay != null)
				overlay.reloadLayout();
			RuntimeScreenLayer layer = runtimeScreenLayer.get();
			if (layer != null)
				layer.reloadLayout();
			if (onDone != null)
				onDone.run();
		});
	}

	/**
	 * Re-applies availability, active alpha and labels of system actions on the current overlay,
	 * if one is still alive.
	 */
	public void refreshRuntimeActions()
	{
		RuntimeOverlay overlay = runtimeOverlay.get();
		if (overlay != null)
			overlay.refreshActions();
	}

	/**
	 * Gives every child the same exact size with the profile's screen ratio, then either centers
	 * it (fill height) or places it at the stored screen position, clamped into the layer.
	 */
	public static final class RuntimeScreenLayer extends ViewGroup
	{
		private final EmulationControlsCatalog.Profile profile;
		private final ControlLayoutStore store;
		private boolean fillHeight;
		private ControlViewportGeometry viewport;
		private ControlLayoutStore.Orientation orientation;
		private ControlLayoutStore.Value screenValue;
		/**
		 * Computed in onMeasure and reused by onLayout, so layout depends on a prior measure pass.
		 */
		private int screenWidth;
		private int screenHeight;

		RuntimeScreenLayer(Context context, EmulationControlsCatalog.Profile profile,
			ControlLayoutStore store, boolean fillHeight)
		{
			super(context);
			this.profile = profile;
			this.store = store;
			this.fillHeight = fillHeight;
			setClipChildren(true);
		}

		void setFillHeight(boolean fillHeight)
		{
			// Returning early avoids a layout pass when the mode does not change.
			if (this.fillHeight == fillHeight)
				return;
			this.fillHeight = fillHeight;
			requestLayout();
		}

		void reloadLayout()
		{
			// Clearing the cached orientation forces onMeasure to reload the screen value from the
			// store.
			orientation = null;
			requestLayout();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			viewport = ControlViewportGeometry.create(width, height);

			// A square size (width equal to height) counts as portrait.
			ControlLayoutStore.Orientation targetOrientation = width > height
				? ControlLayoutStore.Orientation.LANDSCAPE
				: ControlLayoutStore.Orientation.PORTRAIT;
			// Reloads on an orientation change or while no value is held; if the store has no
			// entry for the screen item the result is null and the default below is used.
			if (orientation != targetOrientation || screenValue == null)
			{
				orientation = targetOrientation;
				screenValue = store.load(profile, targetOrientation)
					.get(EmulationControlsCatalog.screenItem(profile).id);
			}
			if (screenValue == null)
				screenValue = EmulationControlsCatalog.screenItem(profile).defaultValue(orientation);

			// Fill-height example: height 1000 and ratio 1.5 give width 1500; if the layer is only
			// 1200 wide, width becomes 1200 and height round(1200 / 1.5) = 800.
			float ratio = EmulationControlsCatalog.screenRatio(profile.key, orientation);
			if (fillHeight)
			{
				// Fill the full height; fall back to the full width when the
				// screen ratio would overflow it.
				screenHeight = height;
				screenWidth = Math.max(1, Math.round(screenHeight * ratio));
				if (screenWidth > width)
				{
					screenWidth = width;
					screenHeight = Math.max(1, Math.round(screenWidth / ratio));
				}
			}
			else
			{
				// The ratio is first fitted inside the virtual viewport, then multiplied by the
				// stored scale and the viewport scale; e.g. a virtual 800x480 with ratio 4/3 gives
				// 600 high, too tall, so 480 high and 640 wide.
				float geometryWidth = viewport.virtualWidth;
				float geometryHeight = geometryWidth / ratio;
				if (geometryHeight > viewport.virtualHeight)
				{
					geometryHeight = viewport.virtualHeight;
					geometryWidth = geometryHeight * ratio;
				}
				// Math.max keeps each side at least 1 px so the EXACTLY specs below are never
				// zero.
				screenWidth = Math.max(1, Math.round(geometryWidth * screenValue.scale * viewport.scale));
				screenHeight = Math.max(1, Math.round(geometryHeight * screenValue.scale * viewport.scale));
			}

			int childWidthSpec = MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.EXACTLY);
			int childHeightSpec = MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.EXACTLY);
			// All children receive the same exact size, so every child covers the same screen
			// rectangle.
			for (int i = 0; i < getChildCount(); ++i)
				getChildAt(i).measure(childWidthSpec, childHeightSpec);
			// The layer itself always takes the full size offered, leaving the screen rectangle
			// inside it.
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			int width = r - l;
			int height = b - t;
			if (viewport == null)
				viewport = ControlViewportGeometry.create(width, height);

			int left;
			int top;
			if (fillHeight)
			{
				left = (width - screenWidth) / 2;
				top = (height - screenHeight) / 2;
			}
			else
			{
				// Maps the stored center through the viewport to layer pixels, then shifts by half
				// the size to get the top-left corner.
				left = Math.round(viewport.runtimeCenterX(screenValue.x, width) - screenWidth * 0.5f);
				top = Math.round(viewport.runtimeCenterY(screenValue.y, height) - screenHeight * 0.5f);
			}
			// Clamping runs in both modes, so a stored position can never push the screen partly
			// off the layer when it fits.
			left = constrainStart(left, screenWidth, width);
			top = constrainStart(top, screenHeight, height);
			for (int i = 0; i < getChildCount(); ++i)
				getChildAt(i).layout(left, top, left + screenWidth, top + screenHeight);
		}

		/**
		 * If the child fits, its start is clamped to [0, extent - size] so it stays fully inside;
		 * if it is larger, the start is clamped to [extent - size, 0] so it covers the whole
		 * extent. Example: extent 1000, size 1200, value -300 gives -200.
		 */
		private static int constrainStart(int value, int size, int extent)
		{
			if (size <= extent)
				return Math.max(0, Math.min(extent - size, value));
			return Math.min(0, Math.max(extent - size, value));
		}
	}

	/**
	 * Chooses the view by item kind: dedicated views for dpad and joystick, an image when a
	 * drawable exists, otherwise a styled text label. With a null host the returned views get no
	 * touch or click handling.
	 */
	static View createVisual(Context context, EmulationControlsCatalog.Item item, Host host)
	{
		if (item.kind == EmulationControlsCatalog.Kind.DPAD)
			return new DpadView(context, host);
		if (item.kind == EmulationControlsCatalog.Kind.JOYSTICK)
			return new JoystickView(context, item.id, item.label, host);

		// System actions take their icon from runtimeActionDrawable and ignore item.drawableRes; a
		// result of 0 falls through to the text label.
		int drawableRes = item.kind == EmulationControlsCatalog.Kind.SYSTEM_ACTION
			? runtimeActionDrawable(item.action)
			: item.drawableRes;
		if (drawableRes != 0)
		{
			ImageView image = new ImageView(context);
			image.setImageResource(drawableRes);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setAdjustViewBounds(true);
			image.setContentDescription(item.label);
			// Inputs get press and release tracking instead of a click listener and are returned
			// at once.
			if (item.kind == EmulationControlsCatalog.Kind.INPUT && host != null)
			{
				attachInputTouch(image, item.input, host);
				return image;
			}
			if (item.kind == EmulationControlsCatalog.Kind.SYSTEM_ACTION && host != null)
			{
				EmulationControlsCatalog.Action action = item.action;
				image.setClickable(true);
				// Actions fire through a click, so they fire on release inside the view rather
				// than on the first touch.
				image.setOnClickListener(v -> host.onAction(action));
			}
			return image;
		}

		TextView text = new TextView(context);
		text.setText(item.label);
		text.setTextColor(Color.WHITE);
		text.setTextSize(13.0f);
		text.setGravity(Gravity.CENTER);
		text.setTypeface(text.getTypeface(), Typeface.BOLD);
		GradientDrawable background = new GradientDrawable();
		// Semi-transparent dark fill with a 1 dp border and 7 dp corners, both converted to pixels
		// by dp().
		background.setColor(Color.argb(205, 29, 29, 39));
		background.setStroke(dp(context, 1.0f), Color.argb(190, 92, 92, 112));
		background.setCornerRadius(dp(context, 7.0f));
		text.setBackground(background);
		if (item.kind == EmulationControlsCatalog.Kind.INPUT && host != null)
		{
			attachInputTouch(text, item.input, host);
			return text;
		}
		// FPS labels stay non-clickable; the overlay's hit test also skips them, so touches on
		// them go to whatever lies beneath.
		if (item.kind == EmulationControlsCatalog.Kind.SYSTEM_ACTION && host != null
			&& item.action != EmulationControlsCatalog.Action.FPS)
		{
			text.setContentDescription(item.label);
			EmulationControlsCatalog.Action action = item.action;
			text.setClickable(true);
			text.setOnClickListener(v -> host.onAction(action));
		}
		return text;
	}

	/**
	 * Returns 0 for a null action and for any action not listed, which makes createVisual draw a
	 * text label.
	 */
	private static int runtimeActionDrawable(EmulationControlsCatalog.Action action)
	{
		if (action == null)
			return 0;
		switch (action)
		{
			case PAUSE:
				return R.drawable.emu_runtime_pause;
			case AUTO:
				return R.drawable.emu_runtime_auto;
			case RECORD:
				return R.drawable.emu_runtime_record;
			case REPLAY:
				return R.drawable.emu_runtime_replay;
			case FULLSCREEN:
				return R.drawable.emu_runtime_fullscreen;
			case STRETCH:
				return R.drawable.emu_runtime_stretch;
			case SAVE:
				return R.drawable.emu_runtime_save;
			case LOAD:
				return R.drawable.emu_runtime_load;
			default:
				// Actions without a dedicated icon are rendered as text labels.
				return 0;
		}
	}

	/**
	 * Reports a press on the first or an extra pointer going down and a release on any pointer
	 * going up or a cancel. It asks the parent not to intercept while pressed so a moving finger
	 * stays with this view. These listeners only run when the touch is delivered to the view
	 * itself.
	 */
	private static void attachInputTouch(View view, EmulationControlsCatalog.Input input, Host host)
	{
		view.setClickable(true);
		// Every branch returns true so the view keeps receiving the rest of the gesture.
		view.setOnTouchListener((v, event) -> {
			switch (event.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					v.getParent().requestDisallowInterceptTouchEvent(true);
					v.setPressed(true);
					v.setAlpha(1.0f);
					host.onInput(input, true, event.getEventTime());
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setPressed(false);
					// 0.92 matches the overlay's resting alpha for non-action controls, so a
					// released button looks as it did before the press.
					v.setAlpha(0.92f);
					host.onInput(input, false, event.getEventTime());
					v.getParent().requestDisallowInterceptTouchEvent(false);
					return true;
				default:
					return true;
			}
		});
	}

	/**
	 * Converts dp to pixels with rounding and a floor of 1; e.g. 44 dp at density 2.75 gives 121
	 * px.
	 */
	private static int dp(Context context, float dp)
	{
		return Math.max(1, Math.round(dp * context.getResources().getDisplayMetrics().density));
	}

	/**
	 * Full-screen overlay that hit-tests its controls itself and routes each
	 * pointer to the control it went down on. Touches on empty space are not
	 * intercepted.
	 */
	private static final class RuntimeOverlay extends ViewGroup
	{
		/**
		 * Pairs a catalog item with its view; value holds the layout value for the current
		 * orientation and is null when the store has none, which keeps the node from being
		 * measured or laid out.
		 */
		private static final class Node
		{
			final EmulationControlsCatalog.Item item;
			final View view;
			ControlLayoutStore.Value value;

			Node(EmulationControlsCatalog.Item item, View view)
			{
				this.item = item;
				this.view = view;
			}
		}

		private final EmulationControlsCatalog.Profile profile;
		private final ControlLayoutStore store;
		private final Host host;
		private final List<Node> nodes = new ArrayList<>();
		/**
		 * Maps each pointer id to the node it went down on until that pointer lifts or the gesture
		 * is canceled; while it is non-empty the overlay keeps intercepting.
		 */
		private final SparseArray<Node> activePointers = new SparseArray<>();
		private ControlViewportGeometry viewport;
		private ControlLayoutStore.Orientation orientation;

		RuntimeOverlay(Context context, EmulationControlsCatalog.Profile profile,
			ControlLayoutStore store, Host host)
		{
			super(context);
			this.profile = profile;
			this.store = store;
			this.host = host;
			setClipChildren(false);
			setClipToPadding(false);

			// Screen items are left to RuntimeScreenLayer. Nodes are added in profile order, which
			// is also drawing order, so the reverse search in nodeAt finds the topmost control
			// first.
			for (EmulationControlsCatalog.Item item : profile.items)
			{
				if (item.kind == EmulationControlsCatalog.Kind.SCREEN)
					continue;
				View child = createVisual(context, item, host);
				child.setAlpha(item.kind == EmulationControlsCatalog.Kind.SYSTEM_ACTION ? 0.88f : 0.92f);
				addView(child);
				nodes.add(new Node(item, child));
			}
		}

		/**
		 * Clearing orientation makes the next onMeasure reload every node's value from the store;
		 * invalidate also redraws at once.
		 */
		void reloadLayout()
		{
			orientation = null;
			requestLayout();
			invalidate();
		}

		/**
		 * Each system action is shown only when the host reports it available (or there is no
		 * host), it has a stored value, and that value is visible. Its alpha is 1.0 when active
		 * and 0.78 otherwise. The visibility is reported back to the host on every call, and a
		 * host label replaces the text only when it differs.
		 */
		void refreshActions()
		{
			for (Node node : nodes)
			{
				if (node.item.kind != EmulationControlsCatalog.Kind.SYSTEM_ACTION)
					continue;
				boolean available = host == null || host.isActionAvailable(node.item.action);
				node.view.setVisibility(available && node.value != null && node.value.visible
					? View.VISIBLE : View.GONE);
				node.view.setAlpha(host != null && host.isActionActive(node.item.action)
					? 1.0f : 0.78f);
				if (host != null)
				{
					host.onActionVisibility(node.item.action, node.view.getVisibility() == View.VISIBLE);
					String text = host.actionText(node.item.action);
					if (text != null && node.view instanceof TextView
						&& !TextUtils.equals(((TextView) node.view).getText(), text))
					{
						((TextView) node.view).setText(text);
						// Line breaks in the label become spaces so the content description reads
						// as one line.
						node.view.setContentDescription(text.replace('\n', ' '));
					}
				}
			}
		}

		/**
		 * A down event is intercepted only when it lands on a visible control; touches on empty
		 * space go to the children and, if nobody consumes them, to views beneath the overlay.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent event)
		{
			if (event == null)
				return false;
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
			{
				int index = event.getActionIndex();
				float x = event.getX(index);
				float y = event.getY(index);
				Node owner = nodeAt(x, y);
				if (NDS_TOUCH_LOG)
					Log.d(NDS_TOUCH_LOG_TAG, "boundary=overlay action=" + action
						+ " x=" + x + " y=" + y
						+ " node=" + (owner != null ? owner.item.id : "none")
						+ " intercept=" + (owner != null));
				return owner != null;
			}

			// Logging only: the index is clamped and a zero-pointer event logs NaN coordinates, so
			// this block never reads past the pointer list.
			if (NDS_TOUCH_LOG
				&& (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_POINTER_UP
				|| action == MotionEvent.ACTION_CANCEL))
			{
				int count = event.getPointerCount();
				int index = count == 0 ? 0
					: Math.max(0, Math.min(event.getActionIndex(), count - 1));
				float x = count == 0 ? Float.NaN : event.getX(index);
				float y = count == 0 ? Float.NaN : event.getY(index);
				Node owner = count == 0 ? null : activePointers.get(event.getPointerId(index));
				if (owner == null && count != 0)
					owner = nodeAt(x, y);
				Log.d(NDS_TOUCH_LOG_TAG, "boundary=overlay action=" + action
					+ " x=" + x + " y=" + y
					+ " node=" + (owner != null ? owner.item.id : "none")
					+ " intercept=" + (activePointers.size() != 0));
			}
			// Keep intercepting while any pointer is owned by a control.
			if (activePointers.size() != 0)
				return true;
			return false;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Without a host the overlay consumes nothing, so its controls do not react through
			// this path.
			if (event == null || host == null)
				return false;
			int action = event.getActionMasked();
			int index = event.getActionIndex();
			int pointerId = event.getPointerId(index);
			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
				{
					Node node = nodeAt(event.getX(index), event.getY(index));
					// A new pointer on empty space is not tracked, but the gesture is still kept
					// while other pointers are owned.
					if (node == null)
						return activePointers.size() != 0;
					// The pointer is recorded before pressNode so the directional refresh inside
					// it already counts this pointer for the node.
					activePointers.put(pointerId, node);
					pressNode(node, event, index);
					return true;
				}
				case MotionEvent.ACTION_MOVE:
					// Only dpad and joystick follow movement; input buttons stay pressed while a
					// finger slides off them until it lifts.
					refreshDirectionalNodes(event, -1);
					return activePointers.size() != 0;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				{
					Node node = activePointers.get(pointerId);
					// The lifting pointer is removed first and also excluded in the refresh below,
					// because the UP event still carries its coordinates.
					activePointers.remove(pointerId);
					if (node != null)
						releaseNode(node, event, index);
					refreshDirectionalNodes(event, pointerId);
					return true;
				}
				case MotionEvent.ACTION_CANCEL:
					// A cancel releases every control and forgets all pointers.
					releaseAll(event.getEventTime());
					return true;
				default:
					return activePointers.size() != 0;
			}
		}

		/**
		 * Searches from the last node so overlapping controls resolve to the one drawn on top. FPS
		 * nodes are skipped, and bounds are half-open in overlay coordinates, so a point on a
		 * right or bottom edge belongs to the neighbor.
		 */
		private Node nodeAt(float x, float y)
		{
			for (int i = nodes.size() - 1; i >= 0; --i)
			{
				Node node = nodes.get(i);
				if (node.item.action == EmulationControlsCatalog.Action.FPS)
					continue;
				View view = node.view;
				if (view.getVisibility() == View.VISIBLE
					&& x >= view.getLeft() && x < view.getRight()
					&& y >= view.getTop() && y < view.getBottom())
					return node;
			}
			return null;
		}

		private void pressNode(Node node, MotionEvent event, int index)
		{
			node.view.setPressed(true);
			node.view.setAlpha(1.0f);
			// Inputs report the press at once; dpad and joystick recompute their direction from
			// the pointer; system actions only show as pressed here.
			if (node.item.kind == EmulationControlsCatalog.Kind.INPUT)
				host.onInput(node.item.input, true, event.getEventTime());
			else if (node.item.kind == EmulationControlsCatalog.Kind.DPAD
				|| node.item.kind == EmulationControlsCatalog.Kind.JOYSTICK)
				refreshDirectionalNodes(event, -1);
		}

		private void releaseNode(Node node, MotionEvent event, int index)
		{
			node.view.setPressed(false);
			node.view.setAlpha(node.item.kind == EmulationControlsCatalog.Kind.SYSTEM_ACTION
				? 0.88f : 0.92f);
			// A system action fires only if the lifting pointer is still inside the view, so
			// sliding off before release cancels it.
			if (node.item.kind == EmulationControlsCatalog.Kind.INPUT)
				host.onInput(node.item.input, false, event.getEventTime());
			else if (node.item.kind == EmulationControlsCatalog.Kind.SYSTEM_ACTION
				&& event.getX(index) >= node.view.getLeft()
				&& event.getX(index) < node.view.getRight()
				&& event.getY(index) >= node.view.getTop()
				&& event.getY(index) < node.view.getBottom())
				host.onAction(node.item.action);
		}

		/**
		 * For a dpad, the direction bits of every pointer owned by that node are ORed together. A
		 * joystick follows only its first owned pointer, and NaN recenters it when none remains.
		 * Coordinates are made local by subtracting the view's left and top, and -1 excludes no
		 * pointer because pointer ids are never negative.
		 */
		private void refreshDirectionalNodes(MotionEvent event, int releasedPointerId)
		{
			for (Node node : nodes)
			{
				if (node.item.kind == EmulationControlsCatalog.Kind.DPAD && node.view instanceof DpadView)
				{
					int mask = 0;
					for (int i = 0; i < event.getPointerCount(); ++i)
					{
						int pointerId = event.getPointerId(i);
						if (pointerId == releasedPointerId || activePointers.get(pointerId) != node)
							continue;
						mask |= ((DpadView) node.view).maskForPoint(
							event.getX(i) - node.view.getLeft(),
							event.getY(i) - node.view.getTop());
					}
					((DpadView) node.view).updateMask(mask, event.getEventTime());
				}
				else if (node.item.kind == EmulationControlsCatalog.Kind.JOYSTICK && node.view instanceof JoystickView)
				{
					int pointerIndex = firstPointerIndexFor(node, event, releasedPointerId);
					((JoystickView) node.view).updateFromOverlay(
						pointerIndex < 0 ? Float.NaN : event.getX(pointerIndex) - node.view.getLeft(),
						pointerIndex < 0 ? Float.NaN : event.getY(pointerIndex) - node.view.getTop(),
						event.getEventTime());
				}
			}
		}

		/**
		 * Returns the index of the first pointer in this event owned by the node, skipping the
		 * released one, or -1 when none is left.
		 */
		private int firstPointerIndexFor(Node node, MotionEvent event, int releasedPointerId)
		{
			for (int i = 0; i < event.getPointerCount(); ++i)
			{
				int pointerId = event.getPointerId(i);
				if (pointerId != releasedPointerId && activePointers.get(pointerId) == node)
					return i;
			}
			return -1;
		}

		/**
		 * Sends a release for every input node whether it was pressed or not, and zeroes every
		 * dpad and joystick, before clearing the pointer map.
		 */
		private void releaseAll(long eventTime)
		{
			for (Node node : nodes)
			{
				node.view.setPressed(false);
				if (node.item.kind == EmulationControlsCatalog.Kind.INPUT)
					host.onInput(node.item.input, false, eventTime);
				else if (node.item.kind == EmulationControlsCatalog.Kind.DPAD && node.view instanceof DpadView)
					((DpadView) node.view).updateMask(0, eventTime);
				else if (node.item.kind == EmulationControlsCatalog.Kind.JOYSTICK && node.view instanceof JoystickView)
					((JoystickView) node.view).updateFromOverlay(Float.NaN, Float.NaN, eventTime);
			}
			activePointers.clear();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// The viewport is rebuilt on every measure, while stored values are reloaded only when
			// the orientation changes.
			viewport = ControlViewportGeometry.create(width, height);
			ControlLayoutStore.Orientation targetOrientation = width > height
				? ControlLayoutStore.Orientation.LANDSCAPE
				: ControlLayoutStore.Orientation.PORTRAIT;
			if (orientation != targetOrientation)
			{
				orientation = targetOrientation;
				Map<String, ControlLayoutStore.Value> values = store.load(profile, orientation);
				for (Node node : nodes)
					node.value = values.get(node.item.id);
			}
			for (Node node : nodes)
			{
				ControlLayoutStore.Value value = node.value;
				// Nodes without a stored value are skipped here, so they keep no measured size and
				// onLayout skips them too.
				if (value == null)
					continue;
				boolean actionAvailable = node.item.kind != EmulationControlsCatalog.Kind.SYSTEM_ACTION
					|| host == null || host.isActionAvailable(node.item.action);
				// Visibility is recomputed on every measure, so host availability changes apply on
				// the next layout pass.
				node.view.setVisibility(value.visible && actionAvailable ? VISIBLE : GONE);
				float baseWidth = node.item.kind == EmulationControlsCatalog.Kind.SYSTEM_ACTION
					? SYSTEM_ACTION_WIDTH_DP : node.item.widthDp;
				float baseHeight = node.item.kind == EmulationControlsCatalog.Kind.SYSTEM_ACTION
					? SYSTEM_ACTION_HEIGHT_DP : node.item.heightDp;
				// Pixel size is base dp times stored scale times viewport scale; e.g. 44 dp at
				// scale 1.2, viewport scale 1.0 and density 2 gives round(105.6) = 106 px.
				int visualWidth = dp(getContext(), baseWidth * value.scale * viewport.scale);
				int visualHeight = dp(getContext(), baseHeight * value.scale * viewport.scale);
				node.view.measure(MeasureSpec.makeMeasureSpec(visualWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(visualHeight, MeasureSpec.EXACTLY));
			}
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			int width = r - l;
			int height = b - t;
			if (viewport == null)
				viewport = ControlViewportGeometry.create(width, height);
			for (Node node : nodes)
			{
				if (node.view.getVisibility() == View.GONE || node.value == null)
					continue;
				int visualWidth = node.view.getMeasuredWidth();
				int visualHeight = node.view.getMeasuredHeight();
				// Each control is centered on its stored position mapped through the viewport,
				// then clamped so it stays inside the overlay when it fits.
				int left = Math.round(viewport.runtimeCenterX(node.value.x, width) - visualWidth * 0.5f);
				int top = Math.round(viewport.runtimeCenterY(node.value.y, height) - visualHeight * 0.5f);
				left = constrainStart(left, visualWidth, width);
				top = constrainStart(top, visualHeight, height);
				node.view.layout(left, top, left + visualWidth, top + visualHeight);
			}
			// Running after every layout keeps action visibility and labels in step with the host,
			// and calls the host's callbacks on each pass.
			refreshActions();
		}

		private static int constrainStart(int value, int size, int extent)
		{
			if (size <= extent)
				return Math.max(0, Math.min(extent - size, value));
			return Math.min(0, Math.max(extent - size, value));
		}
	}

	/**
	 * Four arrow images around a center, driven by a direction mask: bit 1 left, 2 right, 4 up, 8
	 * down.
	 */
	private static final class DpadView extends ViewGroup
	{
		private final ImageView up;
		private final ImageView down;
		private final ImageView left;
		private final ImageView right;
		private final Host host;
		private int activeMask;

		DpadView(Context context, Host host)
		{
			super(context);
			this.host = host;
			up = arrow(context, R.drawable.button_up, "Arriba");
			down = arrow(context, R.drawable.button_down, "Abajo");
			left = arrow(context, R.drawable.button_left, "Izquierda");
			right = arrow(context, R.drawable.button_right, "Derecha");
			addView(up);
			addView(down);
			addView(left);
			addView(right);
			if (host != null)
			{
				setClickable(true);
				setOnTouchListener((v, e) -> handleTouch(e));
			}
		}

		private static ImageView arrow(Context context, int drawableRes, String description)
		{
			ImageView image = new ImageView(context);
			image.setImageResource(drawableRes);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setContentDescription(description);
			return image;
		}

		/**
		 * Used when the dpad receives touches itself: every pointer except the one lifting
		 * contributes its direction, so two fingers can hold two directions.
		 */
		private boolean handleTouch(MotionEvent event)
		{
			switch (event.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_POINTER_UP:
				{
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN
						|| event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
						getParent().requestDisallowInterceptTouchEvent(true);
					int releasedIndex = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
						? event.getActionIndex() : -1;
					int mask = 0;
					for (int i = 0; i < event.getPointerCount(); ++i)
					{
						if (i == releasedIndex)
							continue;
						mask |= maskForPoint(event.getX(i), event.getY(i));
					}
					updateMask(mask, event.getEventTime());
					return true;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					updateMask(0, event.getEventTime());
					getParent().requestDisallowInterceptTouchEvent(false);
					return true;
				default:
					return true;
			}
		}

		/**
		 * The dead band is 14% of the size on each side of center. Example: width 200 gives center
		 * 100 and band 28, so x = 60 sets left while x = 90 sets nothing. Axes are independent, so
		 * a diagonal sets two bits, e.g. 1 | 4 = 5.
		 */
		private int maskForPoint(float x, float y)
		{
			float cx = getWidth() * 0.5f;
			float cy = getHeight() * 0.5f;
			float dead = 0.14f;
			float dx = getWidth() * dead, dy = getHeight() * dead;
			int mask = 0;
			if (x < cx - dx)
				mask |= 1;
			else if (x > cx + dx)
				mask |= 2;
			if (y < cy - dy)
				mask |= 4;
			else if (y > cy + dy)
				mask |= 8;
			return mask;
		}

		/**
		 * Does nothing without a host or when the mask is unchanged. Each changed bit is reported
		 * against the old mask before the new mask is stored and the arrows' pressed states follow
		 * it.
		 */
		private void updateMask(int mask, long eventTime)
		{
			if (host == null || mask == activeMask)
				return;
			dispatchChanged(activeMask, mask, 1, EmulationControlsCatalog.Input.LEFT, eventTime);
			dispatchChanged(activeMask, mask, 2, EmulationControlsCatalog.Input.RIGHT, eventTime);
			dispatchChanged(activeMask, mask, 4, EmulationControlsCatalog.Input.UP, eventTime);
			dispatchChanged(activeMask, mask, 8, EmulationControlsCatalog.Input.DOWN, eventTime);
			activeMask = mask;
			left.setPressed((activeMask & 1) != 0);
			right.setPressed((activeMask & 2) != 0);
			up.setPressed((activeMask & 4) != 0);
			down.setPressed((activeMask & 8) != 0);
		}

		/**
		 * An event time of 0 or less, as passed by some callers, is replaced by the current
		 * uptime.
		 */
		private void dispatchChanged(int oldMask, int newMask, int bit, EmulationControlsCatalog.Input input, long eventTime)
		{
			boolean wasPressed = (oldMask & bit) != 0;
			boolean isPressed = (newMask & bit) != 0;
			if (wasPressed != isPressed)
				host.onInput(input, isPressed, eventTime > 0L ? eventTime : android.os.SystemClock.uptimeMillis());
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// Each arrow is 34% of the smaller side, e.g. 51 px in a 150x150 dpad.
			int arrow = Math.round(Math.min(width, height) * 0.34f);
			int arrowSpec = MeasureSpec.makeMeasureSpec(arrow, MeasureSpec.EXACTLY);
			up.measure(arrowSpec, arrowSpec);
			down.measure(arrowSpec, arrowSpec);
			left.measure(arrowSpec, arrowSpec);
			right.measure(arrowSpec, arrowSpec);
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			int width = r - l, height = b - t;
			int arrow = up.getMeasuredWidth(), arrowHeight = up.getMeasuredHeight();
			int cx = width / 2, cy = height / 2;
			// Arrows are centered on the edge midpoints, so up touches the top edge, down the
			// bottom, and left and right the sides.
			layoutCentered(up, cx, arrowHeight / 2, arrow, arrowHeight);
			layoutCentered(down, cx, height - arrowHeight / 2, arrow, arrowHeight);
			layoutCentered(left, arrow / 2, cy, arrow, arrowHeight);
			layoutCentered(right, width - arrow / 2, cy, arrow, arrowHeight);
		}

		private static void layoutCentered(View view, int cx, int cy, int width, int height)
		{
			view.layout(cx - width / 2, cy - height / 2, cx - width / 2 + width, cy - height / 2 + height);
		}
	}

	/**
	 * Thumb stick that maps the knob offset, outside a small deadzone, to four
	 * directional inputs; a diagonal sets two direction bits.
	 */
	private static final class JoystickView extends ViewGroup
	{
		/**
		 * knobX and knobY are the knob's offset from center, clamped to the radius; id selects
		 * which inputs the four directions send.
		 */
		private final ImageView background;
		private final ImageView knob;
		private final String id;
		private final Host host;
		private int activeMask;
		private float knobX;
		private float knobY;

		JoystickView(Context context, String id, String label, Host host)
		{
			super(context);
			this.id = id;
			this.host = host;
			setContentDescription(label);
			background = image(context, R.drawable.emu_joystick_background, 1.0f);
			knob = image(context, R.drawable.emu_joystick_input, 0.92f);
			addView(background);
			addView(knob);
			if (host != null)
			{
				setClickable(true);
				setOnTouchListener((view, event) -> handleTouch(event));
			}
		}

		private static ImageView image(Context context, int drawableRes, float alpha)
		{
			ImageView image = new ImageView(context);
			image.setImageResource(drawableRes);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setAlpha(alpha);
			return image;
		}

		/**
		 * Standalone path that only reads the first pointer; the overlay path goes through
		 * updateFromOverlay with the same math.
		 */
		private boolean handleTouch(MotionEvent event)
		{
			switch (event.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
				{
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
						getParent().requestDisallowInterceptTouchEvent(true);
					// The radius is 34% of the smaller side and the dead zone 32% of it. Example:
					// 200 px gives radius 68 and dead zone about 21.8; a touch 100 px right is
					// clamped to 68 and sets bit 2.
					float radius = Math.max(1.0f, Math.min(getWidth(), getHeight()) * 0.34f);
					float dx = event.getX() - getWidth() * 0.5f;
					float dy = event.getY() - getHeight() * 0.5f;
					float distance = (float) Math.sqrt(dx * dx + dy * dy);
					if (distance > radius)
					{
						dx = dx * radius / distance;
						dy = dy * radius / distance;
					}
					knobX = dx;
					knobY = dy;
					float deadzone = radius * 0.32f;
					int nextMask = 0;
					if (dx < -deadzone)
						nextMask |= 1;
					else if (dx > deadzone)
						nextMask |= 2;
					if (dy < -deadzone)
						nextMask |= 4;
					else if (dy > deadzone)
						nextMask |= 8;
					updateMask(nextMask, event.getEventTime());
					requestLayout();
					return true;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					knobX = 0.0f;
					knobY = 0.0f;
					updateMask(0, event.getEventTime());
					requestLayout();
					getParent().requestDisallowInterceptTouchEvent(false);
					return true;
				default:
					return true;
			}
		}

		/**
		 * NaN coordinates mean no pointer owns the stick any more, so the knob recenters and all
		 * directions release.
		 */
		private void updateFromOverlay(float localX, float localY, long eventTime)
		{
			if (Float.isNaN(localX) || Float.isNaN(localY))
			{
				knobX = 0.0f;
				knobY = 0.0f;
				updateMask(0, eventTime);
				requestLayout();
				return;
			}
			// Same clamp and dead zone as handleTouch, with coordinates already local to this
			// view.
			float radius = Math.max(1.0f, Math.min(getWidth(), getHeight()) * 0.34f);
			float dx = localX - getWidth() * 0.5f;
			float dy = localY - getHeight() * 0.5f;
			float distance = (float) Math.sqrt(dx * dx + dy * dy);
			if (distance > radius)
			{
				dx = dx * radius / distance;
				dy = dy * radius / distance;
			}
			knobX = dx;
			knobY = dy;
			float deadzone = radius * 0.32f;
			int nextMask = 0;
			if (dx < -deadzone)
				nextMask |= 1;
			else if (dx > deadzone)
				nextMask |= 2;
			if (dy < -deadzone)
				nextMask |= 4;
			else if (dy > deadzone)
				nextMask |= 8;
			updateMask(nextMask, eventTime);
			requestLayout();
		}

		private void updateMask(int mask, long eventTime)
		{
			if (host == null || mask == activeMask)
				return;
			// A stick with id "right-stick" sends SQUARE, CIRCLE, TRIANGLE and CROSS for left,
			// right, up and down; any other id sends the four directions.
			boolean secondary = "right-stick".equals(id);
			dispatchChanged(activeMask, mask, 1,
				secondary ? EmulationControlsCatalog.Input.SQUARE : EmulationControlsCatalog.Input.LEFT, eventTime);
			dispatchChanged(activeMask, mask, 2,
				secondary ? EmulationControlsCatalog.Input.CIRCLE : EmulationControlsCatalog.Input.RIGHT, eventTime);
			dispatchChanged(activeMask, mask, 4,
				secondary ? EmulationControlsCatalog.Input.TRIANGLE : EmulationControlsCatalog.Input.UP, eventTime);
			dispatchChanged(activeMask, mask, 8,
				secondary ? EmulationControlsCatalog.Input.CROSS : EmulationControlsCatalog.Input.DOWN, eventTime);
			activeMask = mask;
		}

		private void dispatchChanged(int oldMask, int newMask, int bit,
			EmulationControlsCatalog.Input input, long eventTime)
		{
			boolean wasPressed = (oldMask & bit) != 0;
			boolean isPressed = (newMask & bit) != 0;
			if (wasPressed != isPressed)
				host.onInput(input, isPressed, eventTime > 0L
					? eventTime : android.os.SystemClock.uptimeMillis());
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// The background is a square of the smaller side and the knob a third of it, at least
			// 1 px.
			int size = Math.min(width, height);
			int knobSize = Math.max(1, size / 3);
			background.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
			knob.measure(MeasureSpec.makeMeasureSpec(knobSize, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(knobSize, MeasureSpec.EXACTLY));
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			int width = r - l, height = b - t;
			layoutCenteredChild(background, width / 2, height / 2,
				background.getMeasuredWidth(), background.getMeasuredHeight());
			// The knob is centered at the view's center plus the stored offset, so requestLayout
			// after each touch moves it.
			layoutCenteredChild(knob, Math.round(width * 0.5f + knobX),
				Math.round(height * 0.5f + knobY),
				knob.getMeasuredWidth(), knob.getMeasuredHeight());
		}

		private static void layoutCenteredChild(View view, int cx, int cy, int width, int height)
		{
			int left = cx - width / 2;
			int top = cy - height / 2;
			view.layout(left, top, left + width, top + height);
		}
	}
}
