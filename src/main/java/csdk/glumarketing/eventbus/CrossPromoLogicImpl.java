/*
 * Tracks one cross-promo placement: impressions go to the host at most once per cooldown window,
 * while clicks and dynamic links go straight to the host.
 */
package csdk.glumarketing.eventbus;

import android.net.Uri;
import android.util.Log;

import csdk.glumarketing.ICrossPromoLogic;

import java.sql.Timestamp;
import java.util.Date;

class CrossPromoLogicImpl implements ICrossPromoLogic {
    String placement;
    Timestamp allowImpression;
    GluMarketingCrossPromoHost mHost;
    /**
     * These fields are static, so the cooldown and debug flag are shared by every placement.
     */
    static Long mCoolDownTimeInSeconds = 10L;
    static Long mInstallCheckCoolDownTimeInSeconds = 10L;
    static boolean mDebug = false;

    public CrossPromoLogicImpl(String placementId, GluMarketingCrossPromoHost host) {
        this.placement = placementId;
        this.mHost = host;
    }

    /**
     * No stored time means nothing has been logged yet, so the first impression is always allowed.
     */
    private Boolean allowImpressions(){
        if ( this.allowImpression == null )
            return true;

        // calculate diff of NOW and ALLOW_IMPRESSION from start time
        Timestamp now = new Timestamp((new Date()).getTime());
        return now.after(this.allowImpression);
    }

    @Override
    public void logImpression() {
        if ( allowImpressions() ) {
            // apply the cooldown timer to track for every X seconds and record the impression
            mHost.logImpression(this.placement);

            // Each logged impression blocks the placement for the cooldown: at 10 seconds, an
            // impression at time t blocks until t plus 10000 ms, so one at t+5 s is dropped and
            // one at t+11 s is logged.
            Long newTime = (new Date()).getTime() + mCoolDownTimeInSeconds * 1000;

            if ( this.allowImpression == null )
                this.allowImpression = new Timestamp(newTime);
            else
                this.allowImpression.setTime(newTime);
        }
        else if ( mDebug ) {
            Log.d("CrossPromoLogicImpl", "impression for placement " + this.placement + " is blocked by cool down timer");
        }
    }

    @Override
    public void handleClick(String url) {
        mHost.handleClick(this.placement, url);
    }

    @Override
    public String dynamicLink(String data) {
        Uri uri = mHost.makeUrl(this.placement, data);

        if ( uri != null )
            return uri.toString();
        else
            return "";
    }
}
