/*
 * Shows RomEntry cards in a horizontal RecyclerView. build() creates the view and attaches a
 * CarouselAdapter. update() reuses that adapter when it is given a view from build() and returns
 * false otherwise, so the caller can rebuild. The adapter turns entries into Items that carry a
 * stable key and a content key, diffs them against the previous list with DiffUtil, and always
 * holds at least one item, a placeholder when there are no entries. When binding, it skips holders
 * that already show the same keys; otherwise it replaces the frame's card.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

final class AndroidHomeCarousel {
    interface Renderer {
        View createCard(RomEntry entry, int visiblePosition);
        String stableId(RomEntry entry);
    }

    private AndroidHomeCarousel() {}

    /**
     * pool is optional and lets several carousels share recycled holders. The first submit happens
     * after setAdapter, so the initial items arrive as DiffUtil inserts.
     */
    static RecyclerView build(Context context, int cardWidth, int gap, List<RomEntry> entries,
                              View emptyView, Renderer renderer, RecyclerView.RecycledViewPool pool) {
        RecyclerView carousel = new RecyclerView(context);
        carousel.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        carousel.setHorizontalScrollBarEnabled(false);
        carousel.setClipToPadding(false);
        // With no item animator, diff updates are applied at once, without move or change
        // animations.
        carousel.setItemAnimator(null);
        carousel.setPadding(0, DesignTokens.dp(context, 8), 0, 0);
        if (pool != null) carousel.setRecycledViewPool(pool);
        CarouselAdapter adapter = new CarouselAdapter(context, cardWidth, gap, renderer);
        carousel.setAdapter(adapter);
        adapter.submit(entries, emptyView);
        return carousel;
    }

    static boolean update(View carousel, List<RomEntry> entries, View emptyView, Renderer renderer) {
        if (!(carousel instanceof RecyclerView)) return false;
        RecyclerView.Adapter<?> adapter = ((RecyclerView) carousel).getAdapter();
        if (!(adapter instanceof CarouselAdapter)) return false;
        CarouselAdapter castAdapter = (CarouselAdapter) adapter;
        // The renderer is swapped before submit because submit calls stableId, and later binds
        // call createCard, on the current renderer.
        castAdapter.renderer = renderer;
        castAdapter.submit(entries, emptyView);
        return true;
    }

    private static final class Item {
        final RomEntry entry;
        final View emptyView;
        final int art;
        final String stableKey;
        final String contentKey;
        /**
         * stableKey identifies the row across submits, and contentKey decides whether the same row
         * must be redrawn.
         */
        private Item(RomEntry entry, View emptyView, int art, String stableKey, String contentKey) {
            this.entry = entry; this.emptyView = emptyView; this.art = art;
            this.stableKey = stableKey; this.contentKey = contentKey;
        }
        static Item entry(RomEntry entry, int art, String stableId, String contentKey) {
            // The "entry:" prefix keeps entry keys apart from the placeholder's key "empty".
            return new Item(entry, null, art, "entry:" + stableId, contentKey);
        }
        static Item empty(View emptyView) {
            // The content key holds only the class name of the empty view, so swapping in another
            // view of the same class does not rebind a holder that already shows the placeholder.
            return new Item(null, emptyView, 0, "empty",
                    "empty:" + (emptyView == null ? "" : emptyView.getClass().getName()));
        }
    }

    private static final class Holder extends RecyclerView.ViewHolder {
        final FrameLayout frame;
        /**
         * Empty strings mean nothing is bound yet, so the first bind never matches an item's keys.
         */
        String stableKey = "";
        String contentKey = "";
        Holder(FrameLayout frame) { super(frame); this.frame = frame; }
    }

    private static final class CarouselAdapter extends RecyclerView.Adapter<Holder> {
        private final Context context;
        private final int cardWidth;
        private final int gap;
        private Renderer renderer;
        private List<Item> items = new ArrayList<>();

        CarouselAdapter(Context context, int cardWidth, int gap, Renderer renderer) {
            this.context = context;
            this.cardWidth = cardWidth;
            this.gap = gap;
            this.renderer = renderer;
            // Called in the constructor, which runs before setAdapter attaches any observer;
            // RecyclerView rejects this call once observers exist.
            setHasStableIds(true);
        }

        void submit(List<RomEntry> entries, View emptyView) {
            List<Item> next = new ArrayList<>();
            if (entries != null) {
                // art counts entries only, so the card at index 2 gets visiblePosition 2.
                int art = 0;
                for (RomEntry entry : entries) {
                    String stable = renderer.stableId(entry);
                    if (stable == null || stable.isEmpty())
                        stable = entry.type + ":" + entry.path + ":" + entry.name;
                    next.add(Item.entry(entry, art++, stable,
                            LibraryPerformanceSupport.localContentKey(entry)));
                }
            }
            // Keeps the list from ever being empty, so the carousel always shows the placeholder
            // or the cards.
            if (next.isEmpty()) next.add(Item.empty(emptyView));
            // The old list is captured before items is replaced, because the diff callback must
            // compare the earlier list with the new one.
            final List<Item> old = items;
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() { return old.size(); }
                @Override public int getNewListSize() { return next.size(); }
                @Override public boolean areItemsTheSame(int oldPosition, int newPosition) {
                    return old.get(oldPosition).stableKey.equals(next.get(newPosition).stableKey);
                }
                @Override public boolean areContentsTheSame(int oldPosition, int newPosition) {
                    return old.get(oldPosition).contentKey.equals(next.get(newPosition).contentKey);
                }
            }, true);
            // items is set before dispatching, because the notify calls can lead RecyclerView to
            // read getItemCount and bind against the new list.
            items = next;
            diff.dispatchUpdatesTo(this);
        }

        @Override public long getItemId(int position) {
            // Derived from stableKey, so an entry keeps its id across submits as long as its
            // stable key is unchanged.
            return LibraryPerformanceSupport.stableLong(items.get(position).stableKey);
        }

        @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout frame = new FrameLayout(parent.getContext());
            // There is one view type; every holder is a frame of cardWidth by full height, with
            // the gap as a trailing margin.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(cardWidth,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, gap, 0);
            frame.setLayoutParams(params);
            return new Holder(frame);
        }

        @Override public void onBindViewHolder(Holder holder, int position) {
            Item item = items.get(position);
            // Skips rebuilding when this holder already shows the same row with the same content,
            // which avoids creating a new card on repeated binds.
            if (item.stableKey.equals(holder.stableKey)
                    && item.contentKey.equals(holder.contentKey)) return;
            // LibraryImageLoader is told to cancel work tied to the old card's view tree before
            // that tree is removed.
            LibraryImageLoader.cancelRecursively(holder.frame);
            holder.frame.removeAllViews();
            // A placeholder with no empty view is shown as a blank View.
            View card = item.entry == null
                    ? (item.emptyView == null ? new View(context) : item.emptyView)
                    : renderer.createCard(item.entry, item.art);
            // A view can have only one parent, and addView throws if it already has one. The empty
            // view is passed in by the caller and may still sit in another frame.
            if (card.getParent() instanceof ViewGroup)
                ((ViewGroup) card.getParent()).removeView(card);
            holder.frame.addView(card, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Keys are recorded only after the new card is in place, so a failed bind leaves the
            // old keys cleared for the next attempt.
            holder.stableKey = item.stableKey;
            holder.contentKey = item.contentKey;
        }

        @Override public void onViewRecycled(Holder holder) {
            LibraryImageLoader.cancelRecursively(holder.frame);
            // Clearing the keys forces the next bind of this holder to rebuild its card instead of
            // trusting stale content.
            holder.stableKey = "";
            holder.contentKey = "";
            super.onViewRecycled(holder);
        }

        @Override public int getItemCount() { return items.size(); }
    }
}
