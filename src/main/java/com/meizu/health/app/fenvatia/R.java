package com.meizu.health.app.fenvatia;

public final class R
{
}
