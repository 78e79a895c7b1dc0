package com.meizu.health.app.mband;

public final class R {
}
