package com.ixsadex.apollo.resources;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.inject.Singleton;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.governator.annotations.Configuration;

/**
 * Settings of the messaging resource.
 */
@AutoBindSingleton
@Singleton
public class MessageConfiguration {

  /**
   * Keys of the properties bound to the fields below. A field keeps its initial value (0 or false)
   * when its property is not set.
   */
  public static final String RATE_LIMIT = "com.ixsadex.apollo.messaging.rateLimit";
  public static final String STORE_ALL_MESSAGES = "com.ixsadex.apollo.messaging.storeAllMessages";

  /**
   * Pause before each message sent, in milliseconds; 0: none.
   */
  @Configuration(RATE_LIMIT)
  public Supplier<Integer> rateLimit = Suppliers.ofInstance(0);

  /**
   * Whether every message sent is also saved in the message store.
   */
  @Configuration(STORE_ALL_MESSAGES)
  public Supplier<Boolean> storeAllMessages = Suppliers.ofInstance(false);
}
