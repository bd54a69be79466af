// Stand-in for Google Play Age Signals' access request: the called members.
package com.google.android.play.agesignals;

import android.app.Activity;

public class AgeSignalsAccessRequest {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setActivity(Activity activity) {
            return this;
        }

        public AgeSignalsAccessRequest build() {
            return new AgeSignalsAccessRequest();
        }
    }
}
