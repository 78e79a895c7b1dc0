package com.meizu.health.ucenter;

import com.meizu.health.net.HBaseEntity;

/**
 * Account beans: JSON in and out, as the network entities.
 */
public abstract class UCenterEntity extends HBaseEntity {
}
