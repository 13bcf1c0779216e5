/*
 * Orders by count, highest first, and breaks ties with the longer entity first: 5 comes before 3,
 * and at equal counts "new york" comes before "paris". Equal count and equal length compare as
 * equal.
 */
package com.ixsadex.apollo.entities.comparators;

import com.ixsadex.apollo.entities.EntityFrequency;

import java.util.Comparator;

public final class EntityFrequencyCountComparator extends EntityFrequencyComparator implements Comparator<EntityFrequency> {
	
	public int compare(EntityFrequency object_1, EntityFrequency object_2) {
		int object_2_count = object_2.intValue();
		int object_1_count = object_1.intValue();
		
		if (object_2_count != object_1_count) {
			return Integer.compare(object_2.intValue(), object_1.intValue());
		} else {
			return Integer.compare(object_2.getEntity().length(), object_1.getEntity().length()); // longer string comes first.
		}
	}

}
