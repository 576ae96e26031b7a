/*
 * Shows save states in a RecyclerView as either full-width list rows or grid cards, with one
 * full-width placeholder item when there are no saves. build creates the view, adapter and layout
 * manager. update reuses such a view when it still has a ResultsAdapter for the same view mode;
 * otherwise it returns false. The adapter turns each save into a SaveItem with a stable key and a
 * content key. AsyncListDiffer compares those keys to dispatch changes, and binding skips
 * rebuilding a holder whose keys are unchanged. The Renderer builds the actual card or row, and
 * each holder is a FrameLayout hosting that one view.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

final class AndroidSavesResults {
    /**
     * mediaIndex receives the save's position in the list passed to submit.
     */
    interface Renderer {
        View createSaveCard(SaveStateInfo save, int mediaIndex);
        View createSaveListRow(SaveStateInfo save, int mediaIndex);
    }

    private AndroidSavesResults() {
    }

    static View build(Context context,
                      LibraryViewMode viewMode,
                      int columns,
                      List<SaveStateInfo> saves,
                      View emptyView,
                      Renderer renderer) {
        RecyclerView view = new RecyclerView(context);
        // With clipToPadding off, items scroll through the 14dp top and 20dp bottom padding
        // instead of being cut at it. A null item animator turns off change animations.
        view.setClipToPadding(false);
        view.setPadding(0, DesignTokens.dp(context, 14), 0, DesignTokens.dp(context, 20));
        view.setItemAnimator(null);
        ResultsAdapter adapter = new ResultsAdapter(context, viewMode, renderer);
        view.setAdapter(adapter);
        configureLayoutManager(view, viewMode, columns);
        adapter.submit(saves, emptyView);
        return view;
    }

    /**
     * Returns true if the existing view was refreshed in place. It returns false when root is not
     * a RecyclerView, has another adapter, or was built for a different view mode, since an
     * adapter's view mode is fixed and holder widths depend on it.
     */
    static boolean update(View root,
                          LibraryViewMode viewMode,
                          int columns,
                          List<SaveStateInfo> saves,
                          View emptyView,
                          Renderer renderer) {
        if (!(root instanceof RecyclerView)) return false;
        RecyclerView view = (RecyclerView) root;
        RecyclerView.Adapter<?> raw = view.getAdapter();
        if (!(raw instanceof ResultsAdapter)) return false;
        ResultsAdapter adapter = (ResultsAdapter) raw;
        if (adapter.viewMode != viewMode) {
            return false;
        }
        // The new renderer applies to holders bound from now on. Holders whose keys have not
        // changed keep the views the old renderer made.
        adapter.renderer = renderer;
        configureLayoutManager(view, viewMode, columns);
        adapter.submit(saves, emptyView);
        return true;
    }

    private static void configureLayoutManager(RecyclerView view, LibraryViewMode viewMode, int columns) {
        if (viewMode == LibraryViewMode.LIST) {
            if (!(view.getLayoutManager() instanceof LinearLayoutManager)) {
                view.setLayoutManager(new LinearLayoutManager(view.getContext()));
            }
            return;
        }
        // A column count of 0 or less is raised to 1. The grid manager is reused when present, so
        // only its span count changes.
        int safeColumns = Math.max(1, columns);
        RecyclerView.LayoutManager raw = view.getLayoutManager();
        GridLayoutManager grid;
        if (raw instanceof GridLayoutManager) {
            grid = (GridLayoutManager) raw;
            grid.setSpanCount(safeColumns);
        } else {
            grid = new GridLayoutManager(view.getContext(), safeColumns);
            view.setLayoutManager(grid);
        }
        // The lookup is replaced on each call so it captures the current safeColumns. For example,
        // with 3 columns the placeholder spans 3 cells and each save spans 1.
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The adapter is read when a span is requested, not when the lookup is created.
                RecyclerView.Adapter<?> raw = view.getAdapter();
                if (raw instanceof ResultsAdapter && ((ResultsAdapter) raw).isEmptyItem(position)) {
                    return safeColumns;
                }
                return 1;
            }
        });
    }

    /**
     * A rendered view or the caller's emptyView may still sit in an earlier holder's frame. It
     * must be removed from that parent before addView, or Android throws IllegalStateException.
     */
    private static void detach(View child) {
        if (child != null && child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
    }

    /**
     * Copies width, height and any margins into FrameLayout params. A child with no params gets
     * MATCH_PARENT width and WRAP_CONTENT height.
     */
    private static FrameLayout.LayoutParams frameParamsFor(ViewGroup.LayoutParams source) {
        int width = source == null ? ViewGroup.LayoutParams.MATCH_PARENT : source.width;
        int height = source == null ? ViewGroup.LayoutParams.WRAP_CONTENT : source.height;
        FrameLayout.LayoutParams out = new FrameLayout.LayoutParams(width, height);
        if (source instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) source;
            out.setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
        }
        return out;
    }

    private static final class ResultsAdapter extends RecyclerView.Adapter<Holder> {
        private final Context context;
        private final LibraryViewMode viewMode;
        private Renderer renderer;
        /**
         * Holds the current item list. Every position lookup in this adapter reads
         * differ.getCurrentList().
         */
        private final AsyncListDiffer<SaveItem> differ;

        ResultsAdapter(Context context, LibraryViewMode viewMode, Renderer renderer) {
            this.context = context;
            this.viewMode = viewMode;
            this.renderer = renderer;
            // Items count as the same when both the empty flag and the stable key match. They
            // count as unchanged when the content keys match, and the content key also covers file
            // time, size, display name and type.
            this.differ = new AsyncListDiffer<>(this, new DiffUtil.ItemCallback<SaveItem>() {
                @Override
                public boolean areItemsTheSame(@NonNull SaveItem oldItem, @NonNull SaveItem newItem) {
                    return oldItem.empty == newItem.empty && oldItem.stableKey.equals(newItem.stableKey);
                }

                @Override
                public boolean areContentsTheSame(@NonNull SaveItem oldItem, @NonNull SaveItem newItem) {
                    return oldItem.contentKey.equals(newItem.contentKey);
                }
            });
            // IDs come from LibraryPerformanceSupport.stableLong applied to each item's stable
            // key.
            setHasStableIds(true);
        }

        /**
         * The save's list index i becomes its art index. A null or empty list still produces
         * exactly one placeholder item, so the grid never shows nothing.
         */
        void submit(List<SaveStateInfo> saves, View emptyView) {
            List<SaveItem> items = new ArrayList<>();
            if (saves != null) {
                for (int i = 0; i < saves.size(); i++) {
                    SaveStateInfo save = saves.get(i);
                    items.add(SaveItem.state(save, i, stableStateKey(save), stateContentKey(save)));
                }
            }
            if (items.isEmpty()) {
                items.add(SaveItem.empty(emptyView));
            }
            differ.submitList(items);
        }

        boolean isEmptyItem(int position) {
            // The range check lets the span lookup ask about any position without risking an index
            // error.
            return position >= 0 && position < getItemCount() && differ.getCurrentList().get(position).empty;
        }

        @Override
        public long getItemId(int position) {
            // Positions out of range get NO_ID instead of throwing.
            if (position < 0 || position >= getItemCount()) return RecyclerView.NO_ID;
            return LibraryPerformanceSupport.stableLong(differ.getCurrentList().get(position).stableKey);
        }

        @Override
        public int getItemViewType(int position) {
            // View type 2 marks the placeholder, and 1 marks a save.
            return differ.getCurrentList().get(position).empty ? 2 : 1;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            FrameLayout out = new FrameLayout(parent.getContext());
            // List rows and the placeholder fill the width. Grid cards wrap their content inside
            // their grid cell.
            int width = viewMode == LibraryViewMode.LIST || viewType == 2
                    ? ViewGroup.LayoutParams.MATCH_PARENT
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            out.setLayoutParams(new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new Holder(out);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            SaveItem item = differ.getCurrentList().get(position);
            // When both bound keys match the item, the frame already holds the right view, so the
            // rebuild is skipped.
            if (item.stableKey.equals(holder.boundStableKey) && item.contentKey.equals(holder.boundContentKey)) {
                return;
            }
            // The old child is removed first so the frame holds only one rendered view.
            holder.frame.removeAllViews();
            View child = createView(item);
            detach(child);
            holder.frame.addView(child, frameParamsFor(child.getLayoutParams()));
            holder.boundStableKey = item.stableKey;
            holder.boundContentKey = item.contentKey;
        }

        @Override
        public void onViewRecycled(@NonNull Holder holder) {
            // Image loads inside the frame are cancelled, and the keys are cleared to "". No item
            // key is ever "", so the next bind always rebuilds.
            LibraryImageLoader.cancelRecursively(holder.frame);
            holder.boundStableKey = "";
            holder.boundContentKey = "";
            super.onViewRecycled(holder);
        }

        @Override
        public int getItemCount() {
            return differ.getCurrentList().size();
        }

        private View createView(SaveItem item) {
            if (item.empty) {
                // With no empty view supplied, a blank View stands in as the placeholder.
                return item.emptyView == null ? new View(context) : item.emptyView;
            }
            return viewMode == LibraryViewMode.LIST
                    ? renderer.createSaveListRow(item.state, item.art)
                    : renderer.createSaveCard(item.state, item.art);
        }

        /**
         * Builds "state:" plus the entry identity (or type:path:name if the identity is null or
         * empty), then the cartridgeBackup flag and the absolute file path. A null save or file
         * gives just "state:".
         */
        private String stableStateKey(SaveStateInfo save) {
            if (save == null || save.file == null) return "state:";
            String suffix = save.entry == null
                    ? ""
                    : (save.entry.identity == null || save.entry.identity.isEmpty()
                    ? save.entry.type + ":" + save.entry.path + ":" + save.entry.name
                    : save.entry.identity);
            return "state:" + suffix + ":" + save.cartridgeBackup + ":" + save.file.getAbsolutePath();
        }

        /**
         * The content key is the stable key followed by tab-separated modified time, length,
         * display name and type. For example, if a save file grows in size, its content key
         * changes and its row is rebuilt.
         */
        private String stateContentKey(SaveStateInfo save) {
            if (save == null || save.file == null) return "";
            return stableStateKey(save)
                    + "\t" + save.file.lastModified()
                    + "\t" + save.file.length()
                    + "\t" + (save.entry == null ? "" : save.entry.displayName())
                    + "\t" + (save.entry == null ? "" : save.entry.type);
        }
    }

    private static final class SaveItem {
        final SaveStateInfo state;
        final View emptyView;
        final int art;
        final boolean empty;
        final String stableKey;
        final String contentKey;

        private SaveItem(SaveStateInfo state, View emptyView, int art, boolean empty, String stableKey, String contentKey) {
            this.state = state;
            this.emptyView = emptyView;
            this.art = art;
            this.empty = empty;
            // Null keys become "" so that equals in the diff callback and in binding never run on
            // null.
            this.stableKey = stableKey == null ? "" : stableKey;
            this.contentKey = contentKey == null ? "" : contentKey;
        }

        static SaveItem state(SaveStateInfo save, int art, String stableKey, String contentKey) {
            return new SaveItem(save, null, art, false, stableKey, contentKey);
        }

        static SaveItem empty(View view) {
            // The stable key is always "empty". The content key includes the view's hashCode, so
            // passing a different emptyView instance rebinds the placeholder, while passing the
            // same instance does not.
            return new SaveItem(null, view, 0, true, "empty", "empty:" + (view == null ? 0 : view.hashCode()));
        }
    }

    private static final class Holder extends RecyclerView.ViewHolder {
        final FrameLayout frame;
        String boundStableKey = "";
        String boundContentKey = "";

        Holder(FrameLayout frame) {
            super(frame);
            this.frame = frame;
        }
    }
}
