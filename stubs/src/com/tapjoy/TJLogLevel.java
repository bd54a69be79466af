// Stand-in for the Tapjoy SDK (an ad service): log levels.
package com.tapjoy;

public enum TJLogLevel {
    DEBUG, INFO
}
