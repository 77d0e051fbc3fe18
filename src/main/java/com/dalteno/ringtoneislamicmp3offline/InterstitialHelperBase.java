/*
 * Wraps an interstitial ad around a caller's action and runs it before the ad, after it, on
 * dismissal or on completion, as the AdActionTiming value from getState selects. Subclasses supply
 * the timing, readiness checks and showAd, and call onDismissed or onAdCompleted from their ad
 * callbacks, which finish the deferred cases; the paths through show and these callbacks call
 * AdHelper.onInterstitialDone. The static fields are shared by every helper: a broadcast receiver,
 * registered once, stores the current AudioItem from a Paused playback broadcast while
 * awaitingItem is set.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * A base interstitial provider.
 */
public abstract class InterstitialHelperBase {
    static boolean adShown;
    /**
     * Last item read from a Paused broadcast; it changes only while awaitingItem is true.
     */
    static AudioItem currentItem;
    /**
     * The receiver clears this after one capture, so later Paused broadcasts leave currentItem
     * alone until it is set again.
     */
    static boolean awaitingItem;
    static Context appContext;
    /**
     * Held statically so registration happens at most once until unregisterAudioReceiver clears
     * it.
     */
    private static AudioServiceReceiver audioReceiver;
    boolean enabled = true;
    /**
     * Cleared after running, so a later callback finds null and does nothing.
     */
    private Runnable pendingAction;

    /**
     * Does nothing when a receiver is already registered; the filter matches only the
     * STATE_CHANGED action.
     */
    static void registerAudioReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalteno.ringtoneislamicmp3offline.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    /**
     * If the receiver was not registered with this context, the IllegalArgumentException is
     * printed and the reference is still cleared, so a later register call can add a fresh one.
     */
    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException ex) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
                ex.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean isLoaded();

    /**
     * Shows an interstitial ad and runs the action at the point given by
     * {@link #getState()}.
     */
    public final boolean show(Activity activity, Runnable action) {
        // Stored first so both the immediate paths here and the later callbacks can reach it.
        pendingAction = action;
        if (getState() == AdActionTiming.BEFORE_SHOW) {
            runPendingAction();
            AdHelper.onInterstitialDone();
        }

        // Example: with AFTER_SHOW and showAd returning true, the action runs right after display;
        // with ON_DISMISS it waits for onDismissed unless showAd returns false.
        boolean result = showAd(activity);

        // If an ad could not be displayed, run the pending action
        // immediately.
        if (!result || getState() == AdActionTiming.AFTER_SHOW) {
            runPendingAction();
            AdHelper.onInterstitialDone();
        }
        return result;
    }

    protected abstract boolean showAd(Activity activity);

    protected void onActivityReady(Activity activity) {

    }

    /**
     * Handles dismissal of the interstitial ad, runs the pending
     * action.
     */
    protected final void onDismissed() {
        // ON_COMPLETE is accepted here too, so dismissal before completion still runs the action;
        // because it is cleared after running, a later onAdCompleted won't run it again.
        if (getState() == AdActionTiming.ON_DISMISS || getState() == AdActionTiming.ON_COMPLETE) {
            runPendingAction();
        }

        AdHelper.onInterstitialDone();
    }

    /**
     * Handles completion of the ad, runs the pending action.
     */
    protected final void onAdCompleted() {
        if (getState() == AdActionTiming.ON_COMPLETE) {
            runPendingAction();
        }
        AdHelper.onInterstitialDone();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (!"com.dalteno.ringtoneislamicmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                return;
            }

            String playbackState = intent.getStringExtra("com.dalteno.ringtoneislamicmp3offline.extra.STATE");
            // valueOf throws if the extra is missing or names no PlaybackState constant.
            switch (AudioService.PlaybackState.valueOf(playbackState)) {
                case Paused:
                    if (awaitingItem) {
                        currentItem = (AudioItem) intent.getParcelableExtra("com.dalteno.ringtoneislamicmp3offline.extra.CURRENT_ITEM");
                        awaitingItem = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
