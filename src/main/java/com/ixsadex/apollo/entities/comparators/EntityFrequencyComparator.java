/*
 * Common base type for the EntityFrequency orderings, so sorting helpers accept any of them.
 */
package com.ixsadex.apollo.entities.comparators;

import com.ixsadex.apollo.entities.EntityFrequency;

import java.util.Comparator;

public abstract class EntityFrequencyComparator implements Comparator<EntityFrequency> {
	public abstract int compare(EntityFrequency object_1, EntityFrequency object_2);
}
