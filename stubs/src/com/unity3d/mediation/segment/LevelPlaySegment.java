// Stand-in for Unity LevelPlay (an ad service): a user segment.
package com.unity3d.mediation.segment;

public class LevelPlaySegment {
    public String segmentName;

    public void setSegmentName(String name) {
        segmentName = name;
    }
}
