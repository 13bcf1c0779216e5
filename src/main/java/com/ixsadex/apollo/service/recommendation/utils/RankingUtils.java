/*
 * Turns positions into integer weights and accumulates them per entity. getReciprocalRank maps a
 * rank to 100/rank truncated, and updateLinkedEntityWeights adds that weight for each entity of a
 * result into a shared insertion-ordered map.
 */
package com.ixsadex.apollo.service.recommendation.utils;

import com.ixsadex.apollo.entities.EntityFrequency;

import java.util.LinkedHashMap;
import java.util.List;

public class RankingUtils {
    private RankingUtils() {
    }

    /**
     * Ranks of 0 or below give 1; otherwise truncation gives 1→100, 3→33, 7→14, and any rank above
     * 100 gives 0.
     */
    public static int getReciprocalRank(int rank) {
        int reciprocalRank = 1;

        if (rank > 0) {
            double rawReciprocalRank = (1d / rank) * 100;
            reciprocalRank = (int) rawReciprocalRank;
        }

        return reciprocalRank;
    }

    public static void updateLinkedEntityWeights(LinkedHashMap<String, EntityFrequency> linkedEntities, List<String> targetEntities, String targetField, int resultRank) {
        for (int listPosition = 0; listPosition < targetEntities.size(); listPosition++) {
            String targetEntity = targetEntities.get(listPosition);

            // Weight is derived from the result rank combined with the position in the list
            int overallRank = resultRank + 1 + (listPosition + 1);
            int weight = getReciprocalRank(overallRank);

            // A repeated entity, within one list or across calls, adds its weight to the same
            // entry; new entities keep first-insertion order.
            if (linkedEntities.containsKey(targetEntity)) {
                EntityFrequency existingEntry = linkedEntities.get(targetEntity);
                existingEntry.getAndAdd(weight);
            } else {
                linkedEntities.put(targetEntity, new EntityFrequency(targetEntity, weight, targetField));
            }
        }
    }

}
