package com.ixsadex.apollo.pipeline.index.stages.extract;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.Annotation;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.component.ResourceLoader;
import com.ixsadex.apollo.pipeline.index.config.extract.LookupExtractionConfig;
import com.ixsadex.apollo.pipeline.index.config.extract.LookupExtractionRule;
import com.ixsadex.apollo.pipeline.stages.Stage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.Trie;
import org.apache.commons.collections4.trie.PatriciaTrie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An extraction stage that uses a PatriciaTrie to perform trie based lookups for very large entity
 * lists and types
 */
@Stage
public class LookupExtractorStage extends ExtractionStage<LookupExtractionRule, LookupExtractionConfig> {

    private static final Logger log = LoggerFactory.getLogger(LookupExtractorStage.class);

    private final ResourceLoader loader;

    @Inject
    public LookupExtractorStage(ResourceLoader loader) {
        this.loader = loader;
    }

    // cache the trie per rule instead of creating it for every request
    private final LoadingCache<LookupExtractionRule, Trie<String, String>> trieCache = CacheBuilder.newBuilder()
                    .build(new CacheLoader<LookupExtractionRule, Trie<String, String>>() {
                        @Override
                        public Trie<String, String> load(LookupExtractionRule key) throws Exception {
                            return loadTrieForRule(key);
                        }
                    });

    /**
     * Word boundaries and symbol characters are the only places where a lookup may start.
     */
    private static final String NEXT_WORD_SEPARATOR = "\\b|\\p{S}";

    /**
     * @see ExtractionStage#processForEachField(PipelineDocument, PipelineField, String, ExtractionRule)
     */
    @Override
    protected PipelineDocument processForEachField(PipelineDocument tempDocument, PipelineField field, String fieldName,
                    LookupExtractionRule rule) {
        Trie<String, String> trie;

        try {
            // Entries are keyed by rule, so a rule whose equals and hashCode change between
            // requests builds a new trie each time.
            trie = trieCache.get(rule);
        } catch (ExecutionException e) {
            // Load failures surface as unchecked exceptions, which stops processing of the whole
            // document.
            throw new RuntimeException(e.getCause());
        }

        // The field value is cast to String, so a value of any other type throws
        // ClassCastException here.
        Map<String, List<ExtractedEntity>> entities = extract(trie, (String) field.getValue(),
                        rule.getCaseSensitive(), rule.getEntityTypeMap().keySet(),
                        rule.getAdditionalEntityMap().keySet());

        for (String entityType : entities.keySet()) {
            for (ExtractedEntity entity : entities.get(entityType)) {
                field.addAnnotation(new Annotation(entity.getEntityType(), entity.getStartIndex(), entity.getEndIndex(),
                                null));
                tempDocument.addField(rule.target, entity.getText());
            }
        }
        return tempDocument;
    }

    // for non-English languages, finding the end of a word is an exercise left to the reader
    private static final Pattern pattern = Pattern.compile(NEXT_WORD_SEPARATOR, Pattern.DOTALL);

    private Map<String, List<ExtractedEntity>> extract(Trie<String, String> trie, String text, Boolean caseSensitive,
                    Set<String> entityTypes, Set<String> additionalTypes) {

        Map<String, List<ExtractedEntity>> extractedEntities = new HashMap<>();
        for (String entityType : entityTypes) {
            extractedEntities.put(entityType, new ArrayList<>());
        }
        for (String entityType : additionalTypes) {
            if (!extractedEntities.containsKey(entityType)) {
                extractedEntities.put(entityType, new ArrayList<>());
            }
        }

        String originalText = text;
        // Lowercasing is assumed to keep the length unchanged, because offsets found in the
        // lowered text are applied to originalText.
        if (!caseSensitive) {
            text = text.toLowerCase();
        }

        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {
            // i is the start of a candidate entity and j is its exclusive end; j grows one
            // character at a time while text[i, j) still prefixes a trie key.
            int j, i = matcher.start();
            SortedMap<String, String> prefixMap;

            // Consume 2 characters
            j = i + 2;

            // Entities shorter than two characters are never found, because matching starts from a
            // two-character prefix.
            if (j <= text.length()) {
                prefixMap = trie.prefixMap(text.substring(i, j));

                // while the text so far is still a prefix of entries in the Trie
                while (prefixMap != null && !prefixMap.isEmpty() && j <= text.length()) {

                    // does the Trie have an exact prefix and ending with either the text ending on a word, or we find space or punctuation
                    if (prefixMap.containsKey(text.substring(i, j)) && (j == text.length()
                                    || text.substring(j, j + 1).matches("\\s|\\p{Punct}"))) {
                        // An entity counts only if the next character is whitespace or
                        // punctuation, or the text ends. For "new york city" with keys "new york"
                        // and "new york city", both are recorded from the same start.
                        String entityType = trie.get(text.substring(i, j));

                        // Add the entity if its type is being tracked
                        if (entityType != null) {
                            Collection<ExtractedEntity> setOfEntities = extractedEntities.get(entityType);
                            // Types in the trie that this rule does not track are skipped, because
                            // they have no list.
                            if (setOfEntities != null && j > i + 1) {
                                ExtractedEntity extractedEntity =
                                                new ExtractedEntity(originalText.substring(i, j), entityType, i, j - 1);
                                setOfEntities.add(extractedEntity);
                            }
                        }
                    }

                    // This check prevents substring(i, j) from going past the end of the text once
                    // j reaches the length.
                    if (j >= text.length()) {
                        break;
                    }

                    // consume next character
                    j++;
                    prefixMap = trie.prefixMap(text.substring(i, j));
                }
            }
        }
        return extractedEntities;
    }

    /**
     * @see ExtractionStage#getStageConfigClass()
     */
    public Class<LookupExtractionConfig> getStageConfigClass() {
        return LookupExtractionConfig.class;
    }

    /**
     * Loads a Trie based on the defined rules and returns it
     *
     * @param rule
     *            The rule to use for extraction
     * @return The resulting Trie loaded with rule entities
     * @throws Exception
     */
    private Trie<String, String> loadTrieForRule(LookupExtractionRule rule) throws Exception {
        // Later puts overwrite earlier ones, so a term listed under two types keeps the type
        // loaded last, and additional entities override list entries.
        Trie<String, String> trie = new PatriciaTrie<>();
        for (Map.Entry<String, List<String>> entity : rule.getEntityTypeMap().entrySet()) {
            for (String location : entity.getValue()) {
                loadList(entity.getKey(), location, trie, rule.getCaseSensitive());
            }
        }

        for (Map.Entry<String, List<String>> entityType : rule.getAdditionalEntityMap().entrySet()) {
            for (String entity : entityType.getValue()) {
                // Keys are lowercased the same way as the text in extract, so a case-insensitive
                // lookup matches.
                if (rule.getCaseSensitive()) {
                    trie.put(entity, entityType.getKey());
                } else {
                    trie.put(entity.toLowerCase(), entityType.getKey());
                }
            }
        }

        return trie;
    }

    /**
     * Loads a list of entities and adds them to a Trie
     *
     * @param entityType
     *            The type of the entities
     * @param location
     *            The resource location to load the entities from
     * @param trie
     *            The trie to add the entities to
     * @param caseSensitive
     *            Whether to keep the casing of the entities
     * @throws IOException
     */
    private void loadList(String entityType, String location, Trie<String, String> trie, boolean caseSensitive)
                    throws IOException {
        // A missing list resource is only logged, and the rule goes on with the entries it already
        // has.
        if (loader.exists(location)) {
            InputStream is = loader.get(location);
            log.info("Loading list from location {}", location);
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String s;
            // Each line is one entity, taken as is; an empty line adds an empty key.
            while ((s = br.readLine()) != null) {
                if (caseSensitive) {
                    trie.put(s, entityType);
                } else {
                    trie.put(s.toLowerCase(), entityType);
                }
            }
            br.close();
            is.close();
        } else {
            log.warn("Could not find list resource at: {}", location);
        }
    }
}
