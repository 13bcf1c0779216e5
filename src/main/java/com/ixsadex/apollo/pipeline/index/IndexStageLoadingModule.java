/*
 * Narrows the generic stage loading module to index stages: getBaseStageClass names IndexStage as
 * the base type, and getPackagesToScan lets configuration choose the packages searched.
 */
package com.ixsadex.apollo.pipeline.index;

import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.common.util.TypeUtils;
import com.ixsadex.apollo.pipeline.Stage;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageLoadingModule;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Binds Set&lt;IndexStage&lt;? extends StageConfig&gt;&gt; to the @Stage classes that are index stages.
 */
@AutoBindSingleton
public class IndexStageLoadingModule extends StageLoadingModule {
  @Override
  protected TypeLiteral<? extends Stage> getBaseStageClass() {
    // The anonymous subclass keeps the full generic type, which a plain class literal would lose.
    return new TypeLiteral<IndexStage<? extends StageConfig>>() {
    };
  }

  @Override
  protected Collection<String> getPackagesToScan() {
    // When the property is set, its list replaces the inherited packages entirely; when it is
    // unset, the base class packages are the default, and either list is turned into strings.
    return TypeUtils.toStringCollection(
        ConfigurationManager.getConfigInstance().getList(
            "com.ixsadex.apollo.pipeline.index.stages.packages",
            new ArrayList<>(super.getPackagesToScan())
        )
    );
  }
}
