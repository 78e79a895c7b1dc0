/*
 * Holds one global, mutable switch, which is enabled by default.
 */
package com.fenvatia.blesdk.common;

/**
 * 存放一些通用配置。
 */
public class CommonConfig {
    
    public static boolean enabled = true; 

}
