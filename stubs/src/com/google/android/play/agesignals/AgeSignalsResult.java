// Stand-in for Google Play Age Signals' result: the called members, each null when not known.
package com.google.android.play.agesignals;

public class AgeSignalsResult {
    private final Integer mAgeSignalsStatus;
    private final Integer mAgeRangeSource;
    private final Integer mAgeLower;
    private final Integer mAgeUpper;
    private final Integer mSignificantChangeStatus;

    public AgeSignalsResult(Integer ageSignalsStatus, Integer ageRangeSource, Integer ageLower,
            Integer ageUpper, Integer significantChangeStatus) {
        mAgeSignalsStatus = ageSignalsStatus;
        mAgeRangeSource = ageRangeSource;
        mAgeLower = ageLower;
        mAgeUpper = ageUpper;
        mSignificantChangeStatus = significantChangeStatus;
    }

    public Integer ageSignalsStatus() {
        return mAgeSignalsStatus;
    }

    public Integer ageRangeSource() {
        return mAgeRangeSource;
    }

    public Integer ageLower() {
        return mAgeLower;
    }

    public Integer ageUpper() {
        return mAgeUpper;
    }

    public Integer significantChangeStatus() {
        return mSignificantChangeStatus;
    }
}
