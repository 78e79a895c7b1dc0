package com.meizu.health.main.bizzbean;

/**
 * The app's beans: JSON in and out, as the network entities (com.meizu.health.net.HBaseEntity).
 */
public abstract class HBaseEntity extends com.meizu.health.net.HBaseEntity {
}
