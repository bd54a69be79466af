// Stand-in for the Tapjoy SDK (an ad service): a privacy flag's value.
package com.tapjoy;

public enum TJStatus {
    FALSE, TRUE
}
