package com.ixsadex.common.models;

/**
 * The system settings of the connectors service: the "settings" bean of the config store, which
 * may be null when none is stored.
 */
public class Settings {

  private final ConfigBean bean;

  public Settings(ConfigBean bean) {
    // Kept without a copy, so changes to the bean show through.
    this.bean = bean;
  }
}
