/*
 * Text helpers for query matching: cached regex compilation, Lucene StandardAnalyzer tokenizing
 * and normalizing, and word shingle generation. Patterns and token lists live in two static Guava
 * caches shared by all callers, each bounded to 20000 entries. tokenize and normalize read the
 * token cache, while _tokenize and shinglefy run the analyzer on every call.
 */
package com.ixsadex.apollo.pipeline.query;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.shingle.ShingleFilter;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.CharArraySet;

public class MatcherHelper {
  private static final String TOKEN_SEPARATOR = " ";

  /**
   * Compiles each distinct regex once. A bad pattern throws PatternSyntaxException, which is
   * unchecked, so Guava surfaces it as UncheckedExecutionException and not as the declared
   * ExecutionException.
   */
  private static LoadingCache<String, Pattern> patternCache = CacheBuilder.newBuilder()
          .maximumSize(20000)
          .build(new CacheLoader<String, Pattern>() {
            @Override
            public Pattern load(String key) throws Exception {
              return Pattern.compile(key);
            }
          });

  public static Pattern compileRegex(String regex) throws ExecutionException {
    return patternCache.get(regex);
  }

  private static LoadingCache<String, List<String>> tokenCache = CacheBuilder.newBuilder()
          .maximumSize(20000)
          .build(new CacheLoader<String, List<String>>() {
            @Override
            public List<String> load(String key) throws Exception {
              return _tokenize(key);
            }
          });

  public static List<String> _tokenize(String string) throws IOException {
    // The empty stop-word set keeps words such as "the" and "a", which StandardAnalyzer's default
    // set would otherwise drop; tokens still come out lowercased.
    StandardAnalyzer analyzer = new StandardAnalyzer(CharArraySet.EMPTY_SET);
    TokenStream ts = analyzer.tokenStream("keyword", string);
    CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
    // TokenStream requires reset before the first incrementToken; skipping it makes Lucene throw.
    ts.reset();

    List<String> tokens = new ArrayList<String>();
    while (ts.incrementToken()) {
      tokens.add(term.toString());
    }

    return tokens;
  }

  /**
   * The returned list is the cached instance shared by all callers, so changing it would alter
   * later results for the same input.
   */
  public static List<String> tokenize(String string) throws ExecutionException {
    return tokenCache.get(string);
  }

  /**
   * Joins tokens with single spaces: "Hello,  World!" gives "hello world", and input with no
   * tokens gives "".
   */
  public static String normalize(String string) throws ExecutionException {
    List<String> tokens = tokenCache.get(string);

    StringBuilder builder = new StringBuilder();
    for (int i=0; i<tokens.size(); i++) {
      if (i > 0) {
        builder.append(TOKEN_SEPARATOR);
      }

      builder.append(tokens.get(i));
    }

    return builder.toString();
  }

  /**
   * Emits only multi-word shingles because unigrams are turned off: "red big car" with sizes 2 and
   * 3 gives "red big", "red big car", "big car". ShingleFilter rejects sizes below 2 or a minimum
   * above the maximum. Results are not cached.
   */
  public static List<String> shinglefy(String string, int minSize, int  maxSize) throws IOException {
    StandardAnalyzer analyzer = new StandardAnalyzer(CharArraySet.EMPTY_SET);
    TokenStream ts = analyzer.tokenStream("keyword", string);
    ShingleFilter sts = new ShingleFilter(ts, minSize, maxSize);
    sts.setOutputUnigrams(false);
    sts.setTokenSeparator(TOKEN_SEPARATOR);
    CharTermAttribute term = sts.addAttribute(CharTermAttribute.class);
    sts.reset();

    List<String> tokens = new ArrayList<String>();
    while (sts.incrementToken()) {
      tokens.add(term.toString());
    }

    return tokens;
  }
}
