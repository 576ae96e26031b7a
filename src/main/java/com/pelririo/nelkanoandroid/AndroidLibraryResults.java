/*
 * Shows local and remote ROM entries in a RecyclerView, as full-width list rows or as grid cards,
 * with one full-width placeholder when both lists are empty. build creates the view and update
 * refreshes an existing one in place. Both flatten the two lists into keyed items and hand them to
 * an AsyncListDiffer, which works out the changes and notifies the adapter. The Renderer supplies
 * every row or card view and the ids behind the keys, and holders remember the keys they were last
 * bound with so an unchanged item is not rebuilt.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

final class AndroidLibraryResults {
    /**
     * Turns an entry into a row or card view for the current mode and may supply a stable id; a
     * null or empty id makes the adapter build a key from the entry's fields instead.
     */
    interface Renderer {
        View createLibraryCard(RomEntry entry, int art);
        View createLibraryListRow(RomEntry entry, int art);
        View createRemoteLibraryCard(RemoteDriveEntry remote, int art);
        View createRemoteLibraryListRow(RemoteDriveEntry remote, int art);
        String localStableId(RomEntry entry);
        String remoteStableId(RemoteDriveEntry remote);
    }

    /**
     * Item kinds, also returned as view types so a holder is only reused for items of the same
     * kind.
     */
    private static final int KIND_LOCAL = 1;
    private static final int KIND_REMOTE = 2;
    private static final int KIND_EMPTY = 3;

    private AndroidLibraryResults() {
    }

    /**
     * The adapter is attached before the layout manager so the span lookup can find it, and the
     * first list is submitted last.
     */
    static View build(Context context,
                      LibraryViewMode viewMode,
                      int cardColumns,
                      List<RomEntry> local,
                      List<RemoteDriveEntry> remote,
                      View emptyView,
                      Renderer renderer) {
        RecyclerView recycler = new RecyclerView(context);
        // Lets items scroll through the 12 dp top and 20 dp bottom padding instead of being
        // clipped at it.
        recycler.setClipToPadding(false);
        recycler.setPadding(0, DesignTokens.dp(context, 12), 0, DesignTokens.dp(context, 20));
        // With no item animator, the inserts, moves and changes the differ dispatches apply at
        // once.
        recycler.setItemAnimator(null);
        ResultsAdapter adapter = new ResultsAdapter(context, viewMode, renderer);
        recycler.setAdapter(adapter);
        configureLayoutManager(recycler, viewMode, cardColumns);
        adapter.submit(local, remote, emptyView);
        return recycler;
    }

    /**
     * Returns true after refreshing a view made by build; returns false and leaves the view alone
     * when it is not such a RecyclerView or was built for another view mode, so the caller must
     * call build instead.
     */
    static boolean update(View view,
                          LibraryViewMode viewMode,
                          int cardColumns,
                          List<RomEntry> local,
                          List<RemoteDriveEntry> remote,
                          View emptyView,
                          Renderer renderer) {
        if (!(view instanceof RecyclerView)) return false;
        RecyclerView recycler = (RecyclerView) view;
        RecyclerView.Adapter<?> adapter = recycler.getAdapter();
        if (!(adapter instanceof ResultsAdapter)) return false;
        ResultsAdapter resultsAdapter = (ResultsAdapter) adapter;
        // The adapter's view mode is fixed at construction, so a mode change always needs a new
        // view.
        if (resultsAdapter.viewMode != viewMode) return false;
        // Swapped before submit because submit asks the renderer for stable ids while building
        // keys.
        resultsAdapter.renderer = renderer;
        configureLayoutManager(recycler, viewMode, cardColumns);
        resultsAdapter.submit(local, remote, emptyView);
        return true;
    }

    /**
     * Installs a linear manager for LIST and a grid manager for any other mode, reusing an
     * existing grid and only changing its span count.
     */
    private static void configureLayoutManager(RecyclerView recycler,
                                               LibraryViewMode viewMode,
                                               int cardColumns) {
        if (viewMode == LibraryViewMode.LIST) {
            // Because update rejects mode changes, a view built for LIST only ever gets the linear
            // manager installed here.
            if (!(recycler.getLayoutManager() instanceof LinearLayoutManager)) {
                recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext()));
            }
            return;
        }
        // At least one column; for example, 0 or -2 requested columns give a one-column grid.
        int requestedColumns = Math.max(1, cardColumns);
        RecyclerView.LayoutManager existing = recycler.getLayoutManager();
        final GridLayoutManager layoutManager;
        if (existing instanceof GridLayoutManager) {
            layoutManager = (GridLayoutManager) existing;
            layoutManager.setSpanCount(requestedColumns);
        } else {
            layoutManager = new GridLayoutManager(recycler.getContext(), requestedColumns);
            recycler.setLayoutManager(layoutManager);
        }
        // The empty placeholder spans the whole row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The lookup is replaced on every call so it uses the current column count, and it
                // reads the adapter at query time.
                RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                return adapter instanceof ResultsAdapter
                        && ((ResultsAdapter) adapter).isEmptyItem(position)
                        ? requestedColumns
                        : 1;
            }
        });
    }

    /**
     * A view that still has a parent cannot be added to another, so it is removed from its old
     * parent first.
     */
    private static void detach(View view) {
        if (view == null) return;
        ViewParentCompat.detach(view);
    }

    /**
     * Keeps the view's own width, height and margins inside the frame; with no params it gets full
     * width and wrapped height.
     */
    private static FrameLayout.LayoutParams frameParamsFor(ViewGroup.LayoutParams source) {
        int width = source == null ? FrameLayout.LayoutParams.MATCH_PARENT : source.width;
        int height = source == null ? FrameLayout.LayoutParams.WRAP_CONTENT : source.height;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        if (source instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) source;
            params.setMargins(margin.leftMargin, margin.topMargin, margin.rightMargin, margin.bottomMargin);
        }
        return params;
    }

    private static final class ViewParentCompat {
        static void detach(View view) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }

    /**
     * Every read of items goes through differ.getCurrentList(), which changes only when the differ
     * publishes a submitted list.
     */
    private static final class ResultsAdapter extends RecyclerView.Adapter<Holder> {
        private final Context context;
        private final LibraryViewMode viewMode;
        /**
         * Not final so update can swap it on a reused adapter.
         */
        private Renderer renderer;
        private final AsyncListDiffer<LibraryItem> differ;

        ResultsAdapter(Context context, LibraryViewMode viewMode, Renderer renderer) {
            this.context = context;
            this.viewMode = viewMode;
            this.renderer = renderer;
            // Items match when kind and stable key agree, and count as unchanged when the content
            // key also agrees; changed items are rebound.
            differ = new AsyncListDiffer<>(this, new DiffUtil.ItemCallback<LibraryItem>() {
                @Override
                public boolean areItemsTheSame(LibraryItem oldItem, LibraryItem newItem) {
                    return oldItem.kind == newItem.kind && oldItem.stableKey.equals(newItem.stableKey);
                }

                @Override
                public boolean areContentsTheSame(LibraryItem oldItem, LibraryItem newItem) {
                    return oldItem.contentKey.equals(newItem.contentKey);
                }
            });
            // Set in the constructor, before the adapter is attached, since RecyclerView refuses
            // this change once observers are registered.
            setHasStableIds(true);
        }

        /**
         * Local entries come first, then remote ones. The running index across both lists is
         * passed as art, so with 3 local and 2 remote entries the remote ones get 3 and 4. Null
         * lists count as empty, and when no items result a single placeholder is submitted.
         */
        void submit(List<RomEntry> local, List<RemoteDriveEntry> remote, View emptyView) {
            List<LibraryItem> items = new ArrayList<>();
            int position = 0;
            if (local != null) {
                for (RomEntry entry : local) {
                    items.add(LibraryItem.local(entry, position, stableLocalKey(entry),
                            LibraryPerformanceSupport.localContentKey(entry)));
                    position++;
                }
            }
            if (remote != null) {
                for (RemoteDriveEntry entry : remote) {
                    items.add(LibraryItem.remote(entry, position, stableRemoteKey(entry),
                            LibraryPerformanceSupport.remoteContentKey(entry)));
                    position++;
                }
            }
            if (items.isEmpty()) {
                items.add(LibraryItem.empty(emptyView));
            }
            differ.submitList(items);
        }

        /**
         * Bounds-checked so the span lookup gets false rather than an exception for a position
         * outside the current list.
         */
        boolean isEmptyItem(int position) {
            return position >= 0
                    && position < getItemCount()
                    && differ.getCurrentList().get(position).kind == KIND_EMPTY;
        }

        /**
         * Ids come from the stable key through LibraryPerformanceSupport.stableLong, so an item
         * keeps its id when it moves; out-of-range positions report NO_ID.
         */
        @Override
        public long getItemId(int position) {
            if (position < 0 || position >= getItemCount()) return RecyclerView.NO_ID;
            return LibraryPerformanceSupport.stableLong(differ.getCurrentList().get(position).stableKey);
        }

        @Override
        public int getItemViewType(int position) {
            return differ.getCurrentList().get(position).kind;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout frame = new FrameLayout(parent.getContext());
            // Each holder starts as an empty frame and gets its row or card on bind; grid cells
            // wrap their width, while list rows and the placeholder fill it.
            int width = viewMode == LibraryViewMode.LIST || viewType == KIND_EMPTY
                    ? RecyclerView.LayoutParams.MATCH_PARENT
                    : RecyclerView.LayoutParams.WRAP_CONTENT;
            frame.setLayoutParams(new RecyclerView.LayoutParams(width, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new Holder(frame);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            LibraryItem item = differ.getCurrentList().get(position);
            // Skip rebuilding when the holder already shows this item unchanged.
            if (item.stableKey.equals(holder.boundStableKey)
                    && item.contentKey.equals(holder.boundContentKey)) {
                return;
            }
            // Otherwise the old child is dropped and a new view is built; the detach matters
            // because the same placeholder view can be submitted again while still inside another
            // frame.
            holder.frame.removeAllViews();
            View view = createView(item);
            AndroidLibraryResults.detach(view);
            holder.frame.addView(view, AndroidLibraryResults.frameParamsFor(view.getLayoutParams()));
            // Recorded only after the view is added, so the skip check matches only a frame that
            // really holds this item's view.
            holder.boundStableKey = item.stableKey;
            holder.boundContentKey = item.contentKey;
        }

        @Override
        public void onViewRecycled(Holder holder) {
            // Clearing the keys after calling cancelRecursively on the frame makes the next bind
            // always rebuild rather than reuse the frame's old child.
            LibraryImageLoader.cancelRecursively(holder.frame);
            holder.boundStableKey = "";
            holder.boundContentKey = "";
            super.onViewRecycled(holder);
        }

        @Override
        public int getItemCount() {
            return differ.getCurrentList().size();
        }

        /**
         * A placeholder with no view gets a blank View; other items go to the renderer method for
         * their mode and kind.
         */
        private View createView(LibraryItem item) {
            if (item.kind == KIND_EMPTY) {
                return item.emptyView == null ? new View(context) : item.emptyView;
            }
            if (viewMode == LibraryViewMode.LIST) {
                return item.kind == KIND_LOCAL
                        ? renderer.createLibraryListRow(item.entry, item.art)
                        : renderer.createRemoteLibraryListRow(item.remoteEntry, item.art);
            }
            return item.kind == KIND_LOCAL
                    ? renderer.createLibraryCard(item.entry, item.art)
                    : renderer.createRemoteLibraryCard(item.remoteEntry, item.art);
        }

        /**
         * Prefers the renderer's id, so "abc" becomes "local:abc", and otherwise joins type, path,
         * name and addedAt. The prefix keeps local and remote keys apart; entries with equal keys
         * are matched as one item.
         */
        private String stableLocalKey(RomEntry entry) {
            String stableId = renderer.localStableId(entry);
            if (stableId != null && !stableId.isEmpty()) return "local:" + stableId;
            return "local:" + (entry == null
                    ? ""
                    : entry.type + ":" + entry.path + ":" + entry.name + ":" + entry.addedAt);
        }

        /**
         * Same scheme with a "remote:" prefix, falling back to type, romPath and name.
         */
        private String stableRemoteKey(RemoteDriveEntry entry) {
            String stableId = renderer.remoteStableId(entry);
            if (stableId != null && !stableId.isEmpty()) return "remote:" + stableId;
            return "remote:" + (entry == null
                    ? ""
                    : entry.type + ":" + entry.romPath + ":" + entry.name);
        }
    }

    /**
     * Bound keys start empty and every item key is non-empty, so a new holder always builds its
     * view.
     */
    private static final class Holder extends RecyclerView.ViewHolder {
        final FrameLayout frame;
        String boundStableKey = "";
        String boundContentKey = "";

        Holder(FrameLayout frame) {
            super(frame);
            this.frame = frame;
        }
    }

    /**
     * The factories set only the field that matches the kind and leave the other two null.
     */
    private static final class LibraryItem {
        final int kind;
        final RomEntry entry;
        final RemoteDriveEntry remoteEntry;
        final View emptyView;
        final int art;
        final String stableKey;
        final String contentKey;

        private LibraryItem(int kind,
                            RomEntry entry,
                            RemoteDriveEntry remoteEntry,
                            View emptyView,
                            int art,
                            String stableKey,
                            String contentKey) {
            this.kind = kind;
            this.entry = entry;
            this.remoteEntry = remoteEntry;
            this.emptyView = emptyView;
            this.art = art;
            // Null keys become empty strings so the equals calls in the differ and in bind never
            // meet null.
            this.stableKey = stableKey == null ? "" : stableKey;
            this.contentKey = contentKey == null ? "" : contentKey;
        }

        static LibraryItem local(RomEntry entry, int art, String stableKey, String contentKey) {
            return new LibraryItem(KIND_LOCAL, entry, null, null, art, stableKey, contentKey);
        }

        static LibraryItem remote(RemoteDriveEntry entry, int art, String stableKey, String contentKey) {
            return new LibraryItem(KIND_REMOTE, null, entry, null, art, stableKey, contentKey);
        }

        /**
         * The stable key is always "empty"; the content key carries the view's hashCode, or 0 for
         * none, so a different placeholder view is rebound while the same one is left in place.
         */
        static LibraryItem empty(View emptyView) {
            return new LibraryItem(KIND_EMPTY, null, null, emptyView, 0, "empty",
                    "empty:" + (emptyView == null ? 0 : emptyView.hashCode()));
        }
    }
}
