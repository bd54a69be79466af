// Stand-in for the AWS SDK's Cognito credentials (a sign-in service, not available here): it only holds what it is given.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {
    final Context context;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
