package com.garnevo.leaf.billingv3;

public final class R {
    private R() { }
}
