package com.ea.eadp.achievements;

public final class R {
    private R() {}
}
