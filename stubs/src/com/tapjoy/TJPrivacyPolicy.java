// Stand-in for the Tapjoy SDK (an ad service): the privacy settings, kept as set.
package com.tapjoy;

public class TJPrivacyPolicy {
    public volatile TJStatus userConsent;
    public volatile TJStatus subjectToGDPR;
    public volatile String usPrivacy;
    public volatile TJStatus belowConsentAge;

    public void setUserConsent(TJStatus status) {
        userConsent = status;
    }

    public void setSubjectToGDPR(TJStatus status) {
        subjectToGDPR = status;
    }

    public void setUSPrivacy(String privacy) {
        usPrivacy = privacy;
    }

    public void setBelowConsentAge(TJStatus status) {
        belowConsentAge = status;
    }
}
