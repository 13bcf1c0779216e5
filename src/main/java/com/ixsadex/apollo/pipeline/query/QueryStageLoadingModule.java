/*
 * Tells the shared stage-loading module which stage base type to collect and which packages to
 * scan, so query stages are found and bound. The package list can be overridden through
 * configuration.
 */
package com.ixsadex.apollo.pipeline.query;

import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.common.util.TypeUtils;
import com.ixsadex.apollo.pipeline.Stage;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageLoadingModule;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.Collection;

@AutoBindSingleton
public class QueryStageLoadingModule extends StageLoadingModule {
    @Override
    protected TypeLiteral<? extends Stage> getBaseStageClass() {
        // An anonymous subclass keeps the generic argument QueryStage<? extends StageConfig> at
        // runtime, which a plain class literal would lose.
        return new TypeLiteral<QueryStage<? extends StageConfig>>() {
        };
    }

    @Override
    protected Collection<String> getPackagesToScan() {
        // Reads the property as a list from the configuration manager; when it is unset, it falls
        // back to the packages the base module returns.
        return TypeUtils.toStringCollection(
                ConfigurationManager.getConfigInstance().getList(
                        "com.ixsadex.apollo.pipeline.query.stages.packages",
                        new ArrayList<>(super.getPackagesToScan())
                )
        );
    }
}
