package com.ixsadex.apollo.pipeline.index.stages.extract;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.postag.POSModel;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.tokenize.TokenizerModel;
import opennlp.tools.util.model.BaseModel;

/**
 * Singleton cache for models used by the openNlp extraction stage
 */
@Singleton
public class OpenNlpModelCache {

    private final ResourceLoader loader;

    @Inject
    public OpenNlpModelCache(ResourceLoader loader) {
        this.loader = loader;
    }

    /**
     * Each cache is keyed by resource name and grows without bound; a model is read once and then
     * shared by every caller.
     */
    LoadingCache<String, SentenceModel> sentenceModelCache = CacheBuilder.newBuilder()
                    .build(new CacheLoader<String, SentenceModel>() {
                        @Override
                        public SentenceModel load(String key) throws Exception {
                            // The stream is handed to the model constructor and is not closed
                            // here.
                            InputStream is = loader.get(key);
                            return new SentenceModel(is);
                        }
                    });


    LoadingCache<String, TokenizerModel> tokenizerModelCache = CacheBuilder.newBuilder()
                    .build(new CacheLoader<String, TokenizerModel>() {
                        @Override
                        public TokenizerModel load(String key) throws Exception {
                            InputStream is = loader.get(key);
                            return new TokenizerModel(is);
                        }
                    });

    LoadingCache<String, POSModel> posModelCache = CacheBuilder.newBuilder().build(new CacheLoader<String, POSModel>() {
        @Override
        public POSModel load(String key) throws Exception {
            InputStream is = loader.get(key);
            return new POSModel(is);
        }
    });

    LoadingCache<String, TokenNameFinderModel> tokenNameFinderModelCache = CacheBuilder.newBuilder()
                    .build(new CacheLoader<String, TokenNameFinderModel>() {
                        @Override
                        public TokenNameFinderModel load(String key) throws Exception {
                            InputStream is = loader.get(key);
                            return new TokenNameFinderModel(is);
                        }
                    });


    /**
     * Checks that the resource exists before going to the cache, so a missing name fails with a
     * clear message instead of a load failure. The check runs on every call, including cache hits.
     */
    private <T extends BaseModel> T safeModelGet(String name, LoadingCache<String, T> cache)
                    throws OpenNlpModelException {
        try {
            if (!loader.exists(name)) {
                throw new OpenNlpModelException("Model resource '" + name + "' not found");
            }

            try {
                return cache.get(name);
            } catch (ExecutionException e) {
                // Unwraps the loader's exception so the cause is the real I/O or model-format
                // error.
                throw new OpenNlpModelException("Could not retrieve model", e.getCause());
            }

        } catch (IOException e) {
            throw new OpenNlpModelException("Could not list model resource", e);
        }
    }

    /**
     * Returns the sentence model used for the openNlp extraction stage
     *
     * @param name
     *            The name of the model
     * @return The sentence model
     * @throws OpenNlpModelException
     */
    public SentenceModel getSentenceModel(String name) throws OpenNlpModelException {
        return safeModelGet(name, sentenceModelCache);
    }

    /**
     * Returns the tokenizer model used for the openNlp extraction stage
     *
     * @param name
     *            The name of the model
     * @return The tokenizer model
     * @throws OpenNlpModelException
     */
    public TokenizerModel getTokenizerModel(String name) throws OpenNlpModelException {
        return safeModelGet(name, tokenizerModelCache);
    }

    /**
     * Returns the token name finder model used for the openNlp extraction stage
     *
     * @param name
     *            The name of the model
     * @return The token name finder model
     * @throws OpenNlpModelException
     */
    public TokenNameFinderModel getTokenNameFinderModel(String name) throws OpenNlpModelException {
        return safeModelGet(name, tokenNameFinderModelCache);
    }

    /**
     * Returns the part of speech model used for the openNlp extraction stage
     *
     * @param name
     *            The name of the model
     * @return The part of speech model
     * @throws OpenNlpModelException
     */
    public POSModel getPartOfSpeechModel(String name) throws OpenNlpModelException {
        return safeModelGet(name, posModelCache);
    }

    /**
     * Checked exception for model lookup failures; callers in this package wrap it in a
     * RuntimeException.
     */
    public static class OpenNlpModelException extends Exception {
        public OpenNlpModelException(String message) {
            super(message);
        }

        public OpenNlpModelException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
