// Stand-in for Meta Audience Network's ad settings (an ad service): the data processing options, kept as set.
package com.facebook.ads;

public class AdSettings {
    public static volatile String[] dataProcessingOptions;

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options;
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
    }
}
