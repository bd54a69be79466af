/*
 * Buffers IMarketing calls made before a real implementation exists, then replays them in order
 * once delegateTo supplies it. Each interface method decides under this object's monitor whether
 * to enqueue an action or take the current delegate, and then calls the delegate after releasing
 * the monitor. Calls keep being queued while the queue still holds entries, so a call that arrives
 * during replay runs after the earlier calls. onDestroy swaps in a DummyMarketing and drops any
 * pending actions. crossPromoLogic reads crossPromoHost instead of the delegate, and
 * getContentCardUnviewedCount answers 0 while calls are being queued.
 */
package csdk.glumarketing.impl;

import csdk.glumarketing.ICrossPromoLogic;
import csdk.glumarketing.IMarketing;
import csdk.glumarketing.IMarketingListener;
import csdk.glumarketing.OTPCallback;
import csdk.glumarketing.eventbus.GluMarketingCrossPromoHost;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.IAction1;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

/**
 * Thread-safe forwarding wrapper whose shared state is mQueue and marketing, both guarded by
 * synchronized (this); crossPromoHost is read under the same lock in crossPromoLogic.
 */
public class QueuingMarketing implements IMarketing {

    /**
     * Pending calls in arrival order. While delegateTo runs an action, that action stays at the
     * head, so the queue is not empty and new calls line up behind it.
     */
    private final Queue<IAction1<IMarketing>> mQueue = new ArrayDeque<>();

    /**
     * Null until delegateTo assigns it; onDestroy replaces it with a DummyMarketing.
     */
    private IMarketing marketing;

    /**
     * Consulted only by crossPromoLogic; its value does not affect the queueing.
     */
    public GluMarketingCrossPromoHost crossPromoHost;

    /**
     * Installs the delegate and drains the queue one action at a time. For example, with [pause,
     * logEvent] queued, the first pass sets the delegate and runs pause, the second polls pause
     * and runs logEvent, and the third polls logEvent, finds the queue empty and returns. A
     * setEmail that arrives while logEvent runs is queued and picked up by a later pass.
     */
    public void delegateTo(IMarketing delegate) {
        // True only on the first pass, which installs the delegate; every later pass instead
        // removes the action run on the previous pass.
        boolean removeOld = true;
        while (true) {
            final IMarketing newDelegate;
            final IAction1<IMarketing> action;

            synchronized (this) {
                if (!removeOld) {
                    // The head is removed only after it has run, so the queue stays non-empty for
                    // the whole replay. If onDestroy cleared it meanwhile, poll on the empty
                    // ArrayDeque returns null and the empty check below ends the loop.
                    mQueue.poll();
                } else {
                    // A delegate is already present because of an earlier delegateTo or an
                    // onDestroy. The call returns without installing the new delegate or replaying
                    // anything.
                    if (this.marketing != null) {
                        return; // Race
                    }
                    this.marketing = delegate;
                    removeOld = false;
                }

                // The delegate is installed and nothing is pending, so from now on every call goes
                // straight through.
                if (mQueue.isEmpty()) {
                    return;
                }
                // The delegate is captured under the lock so the action runs against a consistent
                // reference even if onDestroy swaps it afterwards.
                newDelegate = this.marketing;
                // peek rather than poll keeps the action in the queue, so concurrent callers still
                // see unsafe_shouldQueue as true while it runs.
                action = mQueue.peek();
            }
            // Runs outside the monitor so the delegate's work does not block other callers, which
            // only enqueue during this time.
            action.apply(newDelegate);
        }
    }

    @Override
    public void onDestroy() {
        // Captured so the previous delegate can be destroyed after the lock is released.
        IMarketing oldDelegate = null;
        synchronized (this) {
            oldDelegate = marketing;
            // Later calls find a non-null delegate and an empty queue, so they go straight to the
            // DummyMarketing instead of piling up. A later delegateTo returns at once because
            // marketing is no longer null.
            marketing = new DummyMarketing();
            // Pending actions are discarded, not replayed. An ongoing delegateTo loop ends at its
            // next empty check.
            mQueue.clear();
        }
        // Null when no delegate was ever installed, in which case there is nothing to destroy.
        if (oldDelegate != null) {
            oldDelegate.onDestroy();
        }
    }

    @Override
    public void onApplicationPause() {
        // Stays null when the call is queued, which skips the direct call below.
        IMarketing localMarketing = null;
        synchronized (this) {
            // Queue when there is no delegate yet or earlier calls are still pending, so the order
            // matches the order of the calls.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.onApplicationPause();
                    }
                });
            } else {
                // Only read under the lock; the call itself is made below, after the lock is
                // released.
                localMarketing = marketing;
            }
        }

        if (localMarketing != null) {
            localMarketing.onApplicationPause();
        }
    }

    @Override
    public void onApplicationResume() {
        IMarketing localMarketing = null;
        synchronized (this) {
            // Same decision as onApplicationPause: enqueue while buffering, otherwise take the
            // delegate and call it outside the lock.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.onApplicationResume();
                    }
                });
            } else {
                localMarketing = marketing;
            }
        }

        if (localMarketing != null) {
            localMarketing.onApplicationResume();
        }
    }

    @Override
    public void onActivityPause() {
        IMarketing localMarketing = null;
        synchronized (this) {
            // The queued action calls onActivityPause on whichever delegate delegateTo passes when
            // it replays the queue.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.onActivityPause();
                    }
                });
            } else {
                localMarketing = marketing;
            }
        }

        if (localMarketing != null) {
            localMarketing.onActivityPause();
        }
    }

    @Override
    public void onActivityResume() {
        IMarketing localMarketing = null;
        synchronized (this) {
            // The queued action receives the delegate as a parameter, not this.marketing, so it
            // never sees a null field.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.onActivityResume();
                    }
                });
            } else {
                localMarketing = marketing;
            }
        }

        if (localMarketing != null) {
            localMarketing.onActivityResume();
        }
    }

    @Override
    public void flushData() {
        IMarketing marketing = null;
        synchronized (this) {
            // A queued flush runs during replay, after every action queued before it.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.flushData();
                    }
                });
            } else {
                marketing = this.marketing;
            }
        }
        if (marketing != null) {
            marketing.flushData();
        }
    }

    @Override
    public void logEvent(final String eventName, final Map<String, Object> extra) {
        IMarketing marketing = null;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                // The queued action gets Common.shallowClone(extra) instead of the caller's map,
                // while the direct path below passes extra itself.
                final Map<String, Object> extraCopy = Common.shallowClone(extra);

                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.logEvent(eventName, extraCopy);
                    }
                });
            } else {
                marketing = this.marketing;
            }
        }
        if (marketing != null) {
            // Runs outside the lock with the original map and name.
            marketing.logEvent(eventName, extra);
        }
    }

    @Override
    public void logInAppPurchaseInUsd(final String productId, final Double price, final Map<String, Object> extra) {
        IMarketing marketing = null;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                // As in logEvent, only the queued path passes Common.shallowClone(extra);
                // productId and price are captured as given.
                Map<String, Object> extraCopy = Common.shallowClone(extra);
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.logInAppPurchaseInUsd(productId, price, extraCopy);
                    }
                });
            } else {
                marketing = this.marketing;
            }
        }
        if (marketing != null) {
            marketing.logInAppPurchaseInUsd(productId, price, extra);
        }
    }

    @Override
    public void setAlias(final String id, final String value) {
        IMarketing marketing = null;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                // Both strings are captured by the anonymous action and passed unchanged at replay
                // time.
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.setAlias(id, value);
                    }
                });
            } else {
                marketing = this.marketing;
            }
        }
        if (marketing != null) {
            marketing.setAlias(id, value);
        }
    }

    @Override
    public void setEmail(final String email) {
        IMarketing marketing = null;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                // The email is captured as given and forwarded when the queue is replayed.
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.setEmail(email);
                    }
                });
            } else {
                marketing = this.marketing;
            }
        }
        if (marketing != null) {
            marketing.setEmail(email);
        }
    }

    @Override
    public void setUserSocialData(final Map<String, Object> userSocialData, final String socialNetwork) {
        IMarketing marketing = null;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                // Unlike logEvent, the action holds the caller's userSocialData reference as
                // given, without calling shallowClone.
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.setUserSocialData(userSocialData, socialNetwork);
                    }
                });
            } else {
                marketing = this.marketing;
            }
        }
        if (marketing != null) {
            marketing.setUserSocialData(userSocialData, socialNetwork);
        }
    }

    @Override
    public void setSubscriptionStatus(final String channel, final String status) {
        IMarketing marketing = null;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                // Channel and status are captured as given and forwarded on replay.
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.setSubscriptionStatus(channel, status);
                    }
                });
            } else {
                marketing = this.marketing;
            }
        }
        if (marketing != null) {
            marketing.setSubscriptionStatus(channel, status);
        }
    }

    @Override
    public void setUserAttribute(final String key, final String value) {
        IMarketing marketing = null;
        synchronized (this) {
            // The setUserAttribute overloads for String, Long, Double, Boolean and String[] follow
            // the same queue-or-forward pattern; each queued action calls the matching overload.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.setUserAttribute(key, value);
                    }
                });
            } else {
                marketing = this.marketing;
            }
        }
        if (marketing != null) {
            marketing.setUserAttribute(key, value);
        }
    }

    @Override
    public void setUserAttribute(final String key, final Long value) {
        IMarketing marketing = null;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.setUserAttribute(key, value);
                    }
                });
            } else {
                marketing = this.marketing;
            }
        }
        if (marketing != null) {
            marketing.setUserAttribute(key, value);
        }
    }

    @Override
    public void setUserAttribute(final String key, final Double value) {
        IMarketing marketing = null;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.setUserAttribute(key, value);
                    }
                });
            } else {
                marketing = this.marketing;
            }
        }
        if (marketing != null) {
            marketing.setUserAttribute(key, value);
        }
    }


    @Override
    public void setUserAttribute(final String key, final Boolean value) {
        IMarketing marketing = null;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.setUserAttribute(key, value);
                    }
                });
            } else {
                marketing = this.marketing;
            }
        }
        if (marketing != null) {
            marketing.setUserAttribute(key, value);
        }
    }

    @Override
    public void setUserAttribute(final String key, final String[] value) {
        IMarketing marketing = null;
        synchronized (this) {
            // The array reference itself is captured for the queued call, with no shallowClone
            // step.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.setUserAttribute(key, value);
                    }
                });
            } else {
                marketing = this.marketing;
            }
        }
        if (marketing != null) {
            marketing.setUserAttribute(key, value);
        }
    }

    @Override
    public void setUserID(final String userID) {
        IMarketing marketing = null;
        synchronized (this) {
            // A user ID set before a delegate exists is applied during replay, in its place among
            // the other queued calls.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.setUserID(userID);
                    }
                });
            } else {
                marketing = this.marketing;
            }
        }
        if (marketing != null) {
            marketing.setUserID(userID);
        }
    }

    @Override
    public void setDeviceID(final String deviceID) {
        IMarketing marketing = null;
        synchronized (this) {
            // The device ID is captured as given and forwarded on replay.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.setDeviceID(deviceID);
                    }
                });
            } else {
                marketing = this.marketing;
            }
        }
        if (marketing != null) {
            marketing.setDeviceID(deviceID);
        }
    }

    @Override
    public void setMarketingListener(final IMarketingListener listener) {
        IMarketing marketing = null;
        synchronized (this) {
            // A listener registered before a delegate exists reaches the delegate only when
            // delegateTo replays this action.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.setMarketingListener(listener);
                    }
                });
            } else {
                marketing = this.marketing;
            }
        }
        if (marketing != null) {
            marketing.setMarketingListener(listener);
        }
    }

    @Override
    public void showContentCards(final String title) {
        IMarketing marketing = null;

        synchronized (this) {
            // Showing content cards is deferred like any other call while buffering.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.showContentCards(title);
                    }
                });
            } else {
                marketing = this.marketing;
            }
        }

        if (marketing != null) {
            marketing.showContentCards(title);
        }
    }


    @Override
    public void requestContentCardsRefresh() {
        IMarketing marketing = null;

        synchronized (this) {
            // Refresh requests made while buffering are replayed in order, not merged.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.requestContentCardsRefresh();
                    }
                });
            } else {
                marketing = this.marketing;
            }
        }

        if (marketing != null) {
            marketing.requestContentCardsRefresh();
        }
    }

    @Override
    public long getContentCardUnviewedCount() {
        IMarketing marketing = null;

        synchronized (this) {
            if (unsafe_shouldQueue()) {
                return 0;
            } else {
                marketing = this.marketing;
            }
        }

        // Reaching this line means unsafe_shouldQueue was false, so marketing was non-null when it
        // was read under the lock.
        return marketing.getContentCardUnviewedCount();
    }

    @Override
    public ICrossPromoLogic crossPromoLogic(String memberId) {
        GluMarketingCrossPromoHost host;

        synchronized (this) {
            // Read under the same monitor as the other fields; the call to the host is made after
            // the lock is released.
            host = crossPromoHost;
        }
        if (host != null) {
            return host.crossPromoLogic(memberId);
        } else {
            return null;
        }
    }

    @Override
    public void onDeepLinkEventReceived(final String deepLink) {
        IMarketing marketing = null;
        synchronized (this) {
            // Deep links received before a delegate exists are replayed in order.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.onDeepLinkEventReceived(deepLink);
                    }
                });
            } else {
                marketing = this.marketing;
            }
        }
        if (marketing != null) {
            marketing.onDeepLinkEventReceived(deepLink);
        }
    }

    @Override
    public void triggerOTP(String email, String playerId, OTPCallback otpCallback) {
        IMarketing marketing = null;
        synchronized (this) {
            // The email, playerId and otpCallback are captured for replay. The callback is invoked
            // only through whichever delegate eventually handles the call.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.triggerOTP(email, playerId, otpCallback);
                    }
                });
            } else {
                marketing = this.marketing;
            }
        }
        if (marketing != null) {
            marketing.triggerOTP(email, playerId, otpCallback);
        }
    }

    @Override
    public void validateOTP(String email, String playerId, String code, OTPCallback otpCallback) {
        IMarketing marketing = null;
        synchronized (this) {
            // validateOTP is queued behind any pending triggerOTP, so the two run in the order
            // they were called.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IMarketing>() {
                    @Override
                    public void apply(IMarketing marketing) {
                        marketing.validateOTP(email, playerId, code, otpCallback);
                    }
                });
            } else {
                marketing = this.marketing;
            }
        }
        if (marketing != null) {
            marketing.validateOTP(email, playerId, code, otpCallback);
        }
    }

    // Calls are queued until a delegate is set and earlier queued calls have run, keeping their order.
    private boolean unsafe_shouldQueue() {
        // Reads both fields without locking, so each caller invokes it inside synchronized (this).
        // For example, with a delegate set and one action still queued, it returns true, so the
        // new call is queued behind that action.
        return marketing == null || !mQueue.isEmpty();
    }

}
