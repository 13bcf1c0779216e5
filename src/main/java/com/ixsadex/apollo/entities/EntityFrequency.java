/*
 * Counts occurrences of an entity string, optionally tagged with a type, and moves those counts
 * between maps, sorted arrays, lists and document fields. Each instance is itself the mutable
 * counter inherited from AtomicInteger, while the entity, the type and the derived "entity:type"
 * key are set only by the constructor. updateEntityFrequencies merges counts per entity into a map
 * inside a document. storeEntityFrequencies writes them as parallel entity and count lists, and
 * getEntityFrequencies reads those lists back. Sorting goes through a supplied comparator, and
 * FREQUENCY_ORDER puts the highest counts first.
 */
package com.ixsadex.apollo.entities;

import com.ixsadex.apollo.common.chars.BytesCharSequence;
import com.ixsadex.apollo.graphs.FieldUtils;
import com.ixsadex.apollo.entities.comparators.EntityFrequencyComparator;
import com.ixsadex.apollo.entities.comparators.EntityFrequencyCountComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class EntityFrequency extends AtomicInteger {
	/**
	 * Goes between the entity, the count and the type in toString output.
	 */
	public final static BytesCharSequence SEPARATOR = new BytesCharSequence("||");
	/**
	 * Default ordering: descending count, with ties broken by the longer entity first.
	 */
	public static final EntityFrequencyComparator FREQUENCY_ORDER = new EntityFrequencyCountComparator();

	private BytesCharSequence entity = null;
	/**
	 * Stays null when the constructor gets a null or empty type; key is then null as well.
	 */
	private BytesCharSequence type = null;
	/**
	 * Built by generateKey as "entity:type"; hashCode and toString check it to decide whether a
	 * type is present.
	 */
	private BytesCharSequence key = null;

	/**
	 * The count starts at initialFrequency. With "paris", 3, "city" the key becomes "paris:city".
	 * A null or empty type leaves type and key null, so hashCode falls back to the entity and
	 * toString omits the type.
	 */
	public EntityFrequency(final CharSequence entity, final int initialFrequency, final CharSequence type) {
		// Initialize the Atomic Integer
		super(initialFrequency);
		
		this.entity = new BytesCharSequence(entity);
		if (null != type && !type.equals("")) {
			this.type = new BytesCharSequence(type);
			this.key = new BytesCharSequence(generateKey(entity, type));
		}
	}
	
	/**
	 * Returns a new mutable list in comparator order. A null or empty map gives an empty list
	 * instead of the null that getSortedArrayFromStringMap returns.
	 */
	public static List<EntityFrequency> getSortedListFromMap(final Map<String,EntityFrequency> entityFrequenciesMap, final EntityFrequencyComparator entityFrequencyComparator) {
		List<EntityFrequency> sortedResultEntities = new ArrayList<EntityFrequency>();
		
		final EntityFrequency[] sortedEntityFrequencies = getSortedArrayFromStringMap(entityFrequenciesMap, entityFrequencyComparator);
		if (null != sortedEntityFrequencies && sortedEntityFrequencies.length != 0) {
			sortedResultEntities = new ArrayList<EntityFrequency>(Arrays.asList(sortedEntityFrequencies));
		}
		
		return sortedResultEntities;
	}
	
	/**
	 * Copies the map's values into an array and sorts it without touching the map. Returns null,
	 * not an empty array, when the map is null or empty.
	 */
	public static EntityFrequency[] getSortedArrayFromCharSequenceMap(final Map<CharSequence,EntityFrequency> entityFrequenciesMap, final EntityFrequencyComparator entityFrequencyComparator) {
		EntityFrequency[] sortedEntityFrequencies = null;
		
		if (null != entityFrequenciesMap && entityFrequenciesMap.size() > 0) { // order the final list.
			final int size = entityFrequenciesMap.size();
			sortedEntityFrequencies = entityFrequenciesMap.values().toArray(new EntityFrequency[size]);
			Arrays.sort(sortedEntityFrequencies, entityFrequencyComparator);
		}
		return sortedEntityFrequencies;
	}
	
	/**
	 * Same as the CharSequence-keyed variant; getSortedListFromMap relies on its null result for a
	 * null or empty map.
	 */
	public static EntityFrequency[] getSortedArrayFromStringMap(final Map<String,EntityFrequency> entityFrequenciesMap, final EntityFrequencyComparator entityFrequencyComparator) {
		EntityFrequency[] sortedEntityFrequencies = null;
		
		if (null != entityFrequenciesMap && entityFrequenciesMap.size() > 0) { // order the final list.
			final int size = entityFrequenciesMap.size();
			sortedEntityFrequencies = entityFrequenciesMap.values().toArray(new EntityFrequency[size]);
			Arrays.sort(sortedEntityFrequencies, entityFrequencyComparator);
		}
		return sortedEntityFrequencies;
	}
	
	/**
	 * For example, "paris" and "city" give "paris:city". If either part is null or empty the
	 * result is null, which the constructor never reaches because it checks type first.
	 */
	public static CharSequence generateKey(final CharSequence entity, final CharSequence type) {
		if (null != entity && !entity.equals("") && null != type && !type.equals("")) {
			return entity + ":" + type;
		}
		
		return null;
	}
	
	/**
	 * Splits at the last colon, so "a:b:city" gives ["a:b", "city"]. A null or empty key, a key
	 * with no colon, or a key whose only colon is at index 0 gives an empty list.
	 */
	public static List<CharSequence> getKeyElements(final CharSequence key) {
		List<CharSequence> elements = new ArrayList<CharSequence>(2);
		
		if (null != key && !key.equals("")) {
			String keyString = key.toString();
			int index = keyString.lastIndexOf(':');
			if (index > 0) {
				elements.add(keyString.substring(0, index));
				elements.add(keyString.substring(index+1, keyString.length()));
			}
		}
		
		return elements;
	}

	/**
	 * Overwrites both fields with parallel lists in list order: entity strings under fieldName,
	 * counts under the name FieldUtils derives. getEntityFrequencies reads this pair back by
	 * index.
	 */
	public static void storeEntityFrequencies(Map<String,Object> document, final String fieldName, final List<EntityFrequency> entityFrequencies) {
		final String countsFieldName = FieldUtils.getCountsFieldName(fieldName);
		final List<String> entities = EntityFrequency.getEntities(entityFrequencies);
		final List<Integer> frequencies = EntityFrequency.getFrequencies(entityFrequencies);
		document.put(fieldName, entities);
		document.put(countsFieldName, frequencies);
	}
	
	/**
	 * Merges counts per entity text into a Map kept under fieldName. The first occurrence of an
	 * entity stores the caller's own object, so later merges change that object's count. For
	 * example, if the map holds paris=3 and the input has paris=2, the stored object becomes 5.
	 */
	public static void updateEntityFrequencies(Map<String,Object> document, final String fieldName, final List<EntityFrequency> entityFrequencies) {
		Map<String,EntityFrequency> entityFrequenciesMap = new HashMap<String,EntityFrequency>();
		
		// Reuse the map already stored in the document, if any.
		if (document.containsKey(fieldName)) {
			// If the field holds something other than a Map, such as the lists
			// storeEntityFrequencies writes, this cast throws ClassCastException.
			entityFrequenciesMap = (Map<String,EntityFrequency>)document.get(fieldName);
		} else {
			// If we have to update, then we have to add to document anyway.
			document.put(fieldName, entityFrequenciesMap);
		}
		
		for (final EntityFrequency entityFrequency : entityFrequencies) {
			final String entity = entityFrequency.getEntity().toString();
			if (entityFrequenciesMap.containsKey(entity)) {
				final EntityFrequency existingEntityFrequency = entityFrequenciesMap.get(entity);
				existingEntityFrequency.addAndGet(entityFrequency.get());
			} else {
				entityFrequenciesMap.put(entity, entityFrequency);
			}
		}
	}
	
	// Get entity list from the document.
	public static List<EntityFrequency> getEntityFrequencies(final Map<String,Object> document, final String fieldName) {
		List<EntityFrequency> entityFrequencies = new ArrayList<EntityFrequency>();
		
		CharSequence countsFieldName = FieldUtils.getCountsFieldName(fieldName);
		// Reads only when the counts field name differs from fieldName and the counts field
		// exists; otherwise the result is an empty list.
		if (null != countsFieldName && !countsFieldName.equals(fieldName) && document.containsKey(countsFieldName)) {
			List<String> entities = (List<String>)document.get(fieldName);
			List<Integer> frequencies = (List<Integer>)document.get(countsFieldName);
			
			// The two lists pair up by index, so a length mismatch is an error rather than a
			// partial read.
			if (entities.size() != frequencies.size()) {
				throw new IllegalStateException("Entity and Frequency lists are not equal size for field: " + fieldName);
			}
			
			for (int i = 0; i < entities.size(); i++) {
				final String entity = entities.get(i);
				final Integer frequency = frequencies.get(i);
				// Rebuilt entries have no type, so their key is null and hashCode uses the entity
				// alone.
				EntityFrequency entityFrequency = new EntityFrequency(entity, frequency, null);
				entityFrequencies.add(entityFrequency);
			}
		}
		
		return entityFrequencies;
	}
	
	public static List<String> getEntities(List<EntityFrequency> entityFrequencies) {	
		return getEntities(entityFrequencies, -1);
	}
	
	/**
	 * A maxElements of -1, or any value above the list size, takes everything. With 5 entries and
	 * a maxElements of 3, the first three are returned, which on a sorted list are the top three.
	 * Any other negative value gives an empty list.
	 */
	public static List<String> getEntities(List<EntityFrequency> entityFrequencies, int maxElements) {
		int listSize = entityFrequencies.size();
		List<String> entities = new ArrayList<String>(listSize);
		if (null != entityFrequencies && listSize > 0) {
			if (maxElements == -1 || maxElements > listSize) {
				maxElements = listSize;
			}
			for (int i = 0; i < maxElements; i++) {
				EntityFrequency entityFrequency = entityFrequencies.get(i);
				entities.add(entityFrequency.getEntity().toString().toString());
			}
		}
		
		return entities;
	}
	
	public static List<Integer> getFrequencies(List<EntityFrequency> entityFrequencies) {	
		return getFrequencies(entityFrequencies, -1);
	}
	
	/**
	 * Uses the same index range as getEntities, so the entity and count lists stay aligned for a
	 * given maxElements.
	 */
	public static List<Integer> getFrequencies(List<EntityFrequency> entityFrequencies, int maxElements) {
		int listSize = entityFrequencies.size();
		List<Integer> frequencies = new ArrayList<Integer>(listSize);
		if (null != entityFrequencies && listSize > 0) {
			if (maxElements == -1 || maxElements > listSize) {
				maxElements = listSize;
			}
			for (int i = 0; i < maxElements; i++) {
				EntityFrequency entityFrequency = entityFrequencies.get(i);
				frequencies.add(entityFrequency.intValue());
			}
		}
		
		return frequencies;
	}
	
	/**
	 * Builds a new list in input order, leaving out each entry whose entity itemSet reports as
	 * contained; the input list is not changed.
	 */
	public static List<EntityFrequency> removeItemFromList(final Set<String> itemSet, final List<EntityFrequency> inputList) {
		List<EntityFrequency> outputList = new ArrayList<EntityFrequency>();
		
		for (int i = 0; i < inputList.size(); i++) {
			EntityFrequency resultEntity = inputList.get(i);
			CharSequence entity = resultEntity.getEntity();
			
			if (!itemSet.contains(entity)) {
				outputList.add(resultEntity);
			}
		}
		
		return outputList;
	}
	
	/**
	 * Two null types count as equal, and a null type never equals a non-null one.
	 */
	public boolean equalsType(EntityFrequency anotherEntity) {
		CharSequence otherType = anotherEntity.getType();
		
		if (type == null) {
			if (otherType == null) {
				return true;
			}
			else {
				return false;
			}
		}
		else if (otherType == null) {
			return false;
		}
		else {
			return type.equals(otherType);
		}
	}
	
	@Override
	public boolean equals(final Object object) {
		if (this == object) {
			return true;
		}
		if (object == null || object.getClass() != this.getClass()) {
			return false;
		}
		else {	
			EntityFrequency anotherEntity = (EntityFrequency) object;
			CharSequence otherEntity = anotherEntity.getEntity();
			if (this.getEntity().equals(otherEntity)) {
				int otherCount = anotherEntity.intValue();
				if (otherCount == this.intValue()) {
					return this.equalsType(anotherEntity);
				}
			}
			
			return false;
		}		
	}
	
	public CharSequence getType() {
		return type;
	}
	
	public CharSequence getEntity() {
		return entity;
	}
	
	public CharSequence getKey() {
		return key;
	}

	@Override
	public int hashCode() {
		if (null != key && !key.equals("")) {
			return key.hashCode();
		} else {
			return entity.hashCode();			
		}
	}

	@Override
	public String toString() {
		String typeString = "";
		if (null != key && !key.equals("")) {
			typeString = SEPARATOR.toString() + type;
		}
		
		return "[" + entity + SEPARATOR + intValue() + typeString + "]";
	}
	
}
