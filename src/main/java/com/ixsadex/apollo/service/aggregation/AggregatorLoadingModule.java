/*
 * Configures the AutoLoadingModule base to scan for the Aggregator annotation and to use
 * AggregatorBuilder as the base type for the classes it finds.
 */
package com.ixsadex.apollo.service.aggregation;

import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.service.AutoLoadingModule;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Scans for {@link Aggregator} annotated AggregatorBuilder classes.
 */
@AutoBindSingleton
public class AggregatorLoadingModule extends AutoLoadingModule {

  @Override
  protected Collection<Class<? extends Annotation>> getAnnotationsToScanFor() {
    Collection<Class<? extends Annotation>> annotations = new ArrayList<>();
    annotations.add(Aggregator.class);
    return annotations;
  }

  @Override
  protected TypeLiteral<?> getBaseClass() {
    // The empty anonymous subclass lets the TypeLiteral capture AggregatorBuilder as a type at
    // runtime.
    return new TypeLiteral<AggregatorBuilder>() {};
  }

}
