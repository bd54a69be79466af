// Stand-in for Unity LevelPlay (an ad service): the configuration an init success carries.
package com.unity3d.mediation;

public class LevelPlayConfiguration {
}
