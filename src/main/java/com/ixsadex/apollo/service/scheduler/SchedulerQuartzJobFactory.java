/*
 * Creates each Quartz job instance through the Guice injector, so job classes receive their
 * injected dependencies instead of being built by Quartz's default no-argument construction.
 * Quartz calls newJob once per trigger firing, and any failure during creation is reported back to
 * Quartz as a scheduling error.
 */
package com.ixsadex.apollo.service.scheduler;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.quartz.Job;
import org.quartz.SchedulerException;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;

@AutoBindSingleton
@Singleton
public class SchedulerQuartzJobFactory implements JobFactory {

    /**
     * Filled in by Guice field injection, so newJob only works on an instance Guice has created.
     */
    @Inject
    private Injector injector;

    @Override
    public Job newJob(TriggerFiredBundle bundle) throws SchedulerException {
        Job result = null;
        Class<Job> clazz = (Class<Job>) bundle.getJobDetail().getJobClass();
        try {
            if (clazz.equals(SchedulerJob.class)) {
                result = injector.getInstance(SchedulerJob.class);
            } else {
                result = injector.getInstance(clazz);
            }
        } catch (Exception e) {
            // Guice reports missing bindings or constructor failures as unchecked exceptions;
            // wrapping them lets Quartz handle the failure as a SchedulerException.
            throw new SchedulerException(e);
        }

        return result;
    }

}
