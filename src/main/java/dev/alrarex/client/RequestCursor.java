package dev.alrarex.client;

import dev.alrarex.lod.LodSelector;

import java.util.List;

/// Hands out a bounded number of requests per frame. `fresh` requests are
/// served first, once each; `missing` requests are then served in rotation so
/// every one is reached within about [#PASS_FRAMES] frames.
final class RequestCursor {
    /// Lower bound of the per-frame budget.
    static final int MIN_BUDGET = 192;
    /// Frames in which one full pass over all requests should complete.
    static final int PASS_FRAMES = 20;

    private List<LodSelector.Request> missing = List.of();
    private List<LodSelector.Request> fresh = List.of();
    private int freshIndex;
    private int index;

    /// Once per selection; the rotation position in `missing` is kept.
    void newSelection(List<LodSelector.Request> missing, List<LodSelector.Request> fresh) {
        this.missing = missing;
        this.fresh = fresh;
        freshIndex = 0;
        // The rotation position is kept but wrapped into the new list size; an empty list resets
        // it to 0.
        index = missing.isEmpty() ? 0 : index % missing.size();
    }

    /// Requests handed out per frame.
    int budget() {
        // Example: 5000 requests give a budget of 250 (ceiling of 5000 / 20). Below 3840 requests
        // the minimum of 192 applies.
        return Math.max(MIN_BUDGET, (missing.size() + fresh.size() + PASS_FRAMES - 1) / PASS_FRAMES);
    }

    /// Appends this frame's requests: remaining `fresh` ones first, then the
    /// next slice of `missing`, wrapping around.
    void next(List<LodSelector.Request> out) {
        int left = budget();
        // Fresh requests use up the budget first; `missing` only gets what is left.
        int freshEnd = Math.min(fresh.size(), freshIndex + left);
        out.addAll(fresh.subList(freshIndex, freshEnd));
        left -= freshEnd - freshIndex;
        freshIndex = freshEnd;
        int total = missing.size();
        if (total == 0 || left <= 0) return;
        // `take` is capped at the list size, so one frame never hands out the same missing request
        // twice.
        int take = Math.min(left, total);
        int end = Math.min(total, index + take);
        out.addAll(missing.subList(index, end));
        int wrapped = take - (end - index);
        if (wrapped > 0) out.addAll(missing.subList(0, wrapped));
        index = (index + take) % total;
    }
}
