// Stand-in for the Amazon Appstore SDK 3.x (DRM licence check), a licence service: called members only.
package com.amazon.device.drm.model;

public enum AppstoreSDKModes { SANDBOX, PRODUCTION }
