// Stand-in for AWS Pinpoint's client settings (a vendor's server, not available here): what the manager is built from.
package com.amazonaws.mobileconnectors.pinpoint;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

public class PinpointConfiguration {
    final Context context;
    final String appId;

    public PinpointConfiguration(Context context, String appId, Regions region, AWSCredentialsProvider credentialsProvider) {
        this.context = context;
        this.appId = appId;
    }
}
