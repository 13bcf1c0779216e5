package com.ixsadex.apollo.pipeline;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

/**
 * A Camel processor that leaves the exchange as it is.
 */
public final class NoOpProcessor implements Processor {

  /**
   * The only instance; the constructor is private.
   */
  public static final NoOpProcessor INSTANCE = new NoOpProcessor();

  private NoOpProcessor() {
  }

  @Override
  public void process(Exchange exchange) {
  }
}
