/*
 * Hands the AutoLoadingModule base class the FunctionName annotation to scan for and
 * FunctionBuilder as the base type.
 */
package com.ixsadex.apollo.service.aggregation;

import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.service.AutoLoadingModule;
import com.ixsadex.apollo.service.aggregation.functions.FunctionName;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;

@AutoBindSingleton
public class FunctionLoadingModule extends AutoLoadingModule {
  @Override
  protected Collection<Class<? extends Annotation>> getAnnotationsToScanFor() {
    Collection<Class<? extends Annotation>> annotations = new ArrayList<>();
    annotations.add(FunctionName.class);
    return annotations;
  }

  @Override
  protected TypeLiteral<?> getBaseClass() {
    // The anonymous subclass keeps the FunctionBuilder type argument available at runtime.
    return new TypeLiteral<FunctionBuilder>(){};
  }
}
