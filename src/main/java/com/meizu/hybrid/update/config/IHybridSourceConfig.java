package com.meizu.hybrid.update.config;

import java.io.Serializable;

/**
 * One H5 module: the folder under assets that holds its package config and source zip. It travels
 * to the update service as an intent extra.
 */
public interface IHybridSourceConfig extends Serializable {

    String getAssertSourceModuleDir();
}
