/*
 * Orders alphabetically by entity text, ignoring case, so "Paris" and "paris" compare equal;
 * counts and types play no part.
 */
package com.ixsadex.apollo.entities.comparators;

import com.ixsadex.apollo.entities.EntityFrequency;

import java.util.Comparator;

public final class EntityFrequencyLexComparator extends EntityFrequencyComparator implements Comparator<EntityFrequency> {
	
	public int compare(EntityFrequency object_1, EntityFrequency object_2) {
		return object_1.getEntity().toString().compareToIgnoreCase(object_2.getEntity().toString());
	}

}
