/*
 * Builds item-to-item similarity data from Solr interaction records with Mahout and writes it
 * through a pipeline to an output collection. run reads one dataset per configured input, in
 * config order; readDataset turns each query result into a sparse row-by-column matrix plus
 * string-to-index dictionaries. The row dictionary is handed from each read to the next, so all
 * inputs share one row index space. The first dataset is the primary matrix and the rest are
 * secondary; SimilarityAnalysis.cooccurrences yields one matrix per dataset. convert gives these
 * back their id dictionaries, and writeCooccurrences writes one document per row, commits, and
 * counts writes in an accumulator that run returns.
 */
package com.ixsadex.apollo.mahout;

import com.google.common.base.Throwables;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.spark.SolrRDD;
import com.ixsadex.spark.SparkJob;
import com.ixsadex.spark.SparkPipelineWriter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.apache.mahout.math.RandomAccessSparseVector;
import org.apache.mahout.math.Vector;
import org.apache.mahout.math.cf.SimilarityAnalysis;
import org.apache.mahout.math.drm.CacheHint;
import org.apache.mahout.math.drm.CheckpointedDrm;
import org.apache.mahout.math.drm.DrmLike;
import org.apache.mahout.math.indexeddataset.IndexedDataset;
import org.apache.mahout.sparkbindings.drm.CheckpointedDrmSpark;
import org.apache.mahout.sparkbindings.indexeddataset.IndexedDatasetSpark;
import org.apache.mahout.sparkbindings.package$;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrDocument;
import org.apache.spark.Accumulator;
import org.apache.spark.api.java.JavaFutureAction;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.broadcast.Broadcast;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;
import scala.collection.JavaConversions;
import scala.reflect.ClassTag$;

public class ItemSimilaritySparkJob extends SparkJob<Object, ItemSimilaritySparkJobConfig> {

  private static final Logger log = LoggerFactory.getLogger(ItemSimilaritySparkJob.class);
  /**
   * Input clusters, matched to the config's input entries by list position in readIndexedDatasets.
   */
  private final List<SearchCluster> inputSearchClusters;
  /**
   * Used both inside executor tasks, where each partition is written, and on the driver, where
   * commit runs once after all datasets.
   */
  private final SparkPipelineWriter pipelineWriter;

  public ItemSimilaritySparkJob(ItemSimilaritySparkJobConfig jobConfig,
                                List<SearchCluster> inputSearchClusters,
                                SparkPipelineWriter pipelineWriter) {
    super(jobConfig);
    this.inputSearchClusters = inputSearchClusters;
    this.pipelineWriter = pipelineWriter;
  }

  @Override
  public Object run(JavaSparkContext sparkContext) {
    List<IndexedDataset> datasets = readIndexedDatasets(sparkContext);
    log.info("Read in " + datasets.size() + " datasets");
    CheckpointedDrm drm = null;
    // Sized datasets.size() - 1, which throws if no dataset was read (for example, when no inputs
    // are configured); an empty list never reaches cooccurrences.
    List<DrmLike<Object>> secondaryDrms = new ArrayList<>(datasets.size() - 1);
    for (IndexedDataset dataset : datasets) {
      if (drm == null) {
        drm = withSharedRowCount(dataset);
      } else {
        secondaryDrms.add(withSharedRowCount(dataset));
      }
    }
    // The result follows input order: the primary's self-cooccurrence first, then one cross matrix
    // per secondary, which convert relies on when pairing matrices with datasets by position.
    List<DrmLike<Object>> coocMatrices =
      JavaConversions.seqAsJavaList(SimilarityAnalysis.cooccurrences(drm, getRandomSeed(jobConfig),
                                                     jobConfig.getMaxSimilaritiesPerItem(),
                                                     jobConfig.getMaxPrefs(),
                                                     toDrmArray(secondaryDrms)));
    //cooccurrence matrices are an internal mahout class, so we need to convert them to IndexedDatasets for output
    List<IndexedDataset> retIDSs = convert(coocMatrices, datasets);
    Accumulator<Integer> totalAddedCounter = sparkContext.accumulator(0);
    writeCooccurrences(retIDSs, totalAddedCounter);
    return totalAddedCounter.value();
  }

  /**
   * Pairs the i-th cooccurrence matrix with the i-th input dataset, so both lists must share one
   * order and there must be no more matrices than datasets. A matrix that is not yet checkpointed
   * is checkpointed with serialized in-memory caching so that create receives a CheckpointedDrm.
   */
  private List<IndexedDataset> convert(List<DrmLike<Object>> coocMatrices, List<IndexedDataset> datasets) {
    List<IndexedDataset> ret = new ArrayList<>();
    int i = 0;
    for (DrmLike<Object> coocMatrix : coocMatrices) {
      CheckpointedDrm<Object> drm;
      if (coocMatrix instanceof CheckpointedDrm) {
        drm = (CheckpointedDrm) coocMatrix;
      } else {
        drm = coocMatrix.checkpoint(CacheHint.MEMORY_ONLY_SER());
      }
      //we reuse the rows (item ids) in each cooccurrence, and the columns we decode from the index into the passed in
      //datasets
      ret.add(datasets.get(0).create(drm, datasets.get(0).columnIDs(), datasets.get(i).columnIDs()));
      i++;
    }
    return ret;
  }

  /**
   * Rebuilds the Spark-backed matrix from the same rows and column count but takes nrow from the
   * dataset's row dictionary now, not the count fixed at read time, so matrices read earlier pick
   * up rows that later reads added to the shared dictionary; the true argument allows rows with no
   * stored vector. A matrix that is not a CheckpointedDrmSpark fails the cast.
   */
  private CheckpointedDrm<Object> withSharedRowCount(IndexedDataset dataset) {
    CheckpointedDrm<Object> matrix = dataset.matrix();
    return package$.MODULE$.drmWrap(((CheckpointedDrmSpark) matrix).rdd(), dataset.rowIDs().size(), matrix.ncol(),
                                    CacheHint.NONE(), true, ClassTag$.MODULE$.<Object>Int());
  }

  /**
   * cooccurrences takes the secondary matrices as an array; an empty list gives a zero-length
   * array.
   */
  public DrmLike<Object>[] toDrmArray(List<DrmLike<Object>> secondaryDrms) {
    return (DrmLike<Object>[])secondaryDrms.toArray(new DrmLike[secondaryDrms.size()]);
  }

  /**
   * Datasets are handled one at a time: foreachPartition is a blocking action, so each dataset's
   * documents are fully written before the next dataset starts, and commit runs only after the
   * last one.
   */
  private void writeCooccurrences(List<IndexedDataset> datasets, final Accumulator<Integer> added) {
    int i = 0;
    for (final IndexedDataset dataset : datasets) {
      final BiMap<String, Object> rowIDDictionary = dataset.rowIDs();
      final BiMap<String, Object> columnIDDictionary = dataset.columnIDs();
      // Reads the row-index/vector pairs straight from the Spark-backed matrix; any other matrix
      // type fails the cast.
      final JavaRDD<Tuple2<Object, org.apache.mahout.math.Vector>> rdd = new JavaRDD<>(((CheckpointedDrmSpark) dataset.matrix()).rdd(), ClassTag$.MODULE$.apply(Tuple2.class));
      // Copied into a final local so the anonymous function below can capture it; index 0 marks
      // the primary dataset's self-cooccurrence.
      final int datasetIndex = i;
      JavaRDD<PipelineDocument> pdds = rdd.map(new Function<Tuple2<Object, org.apache.mahout.math.Vector>, PipelineDocument>() {
        @Override
        public PipelineDocument call(Tuple2<Object, org.apache.mahout.math.Vector> rowAndVector) throws Exception {
          Object rowId = rowAndVector._1();
          org.apache.mahout.math.Vector itemVector = rowAndVector._2();
          // Only nonzero entries are gathered as (column index, weight), so zero entries never
          // reach the output.
          List<Tuple2<Integer,Double>> itemList = new ArrayList<>();
          for (org.apache.mahout.math.Vector.Element ve : itemVector.nonZeroes()) {
            itemList.add(new Tuple2<>(ve.index(), ve.get()));
          }
          Collections.sort(itemList, new Comparator<Tuple2<Integer, Double>>() {
            @Override
            public int compare(Tuple2<Integer, Double> o1, Tuple2<Integer, Double> o2) {
              //sort descending by the weight
              return o2._2().compareTo(o1._2());
            }
          });
          // an id of its own, as aggregated results get one: the output collection requires it
          PipelineDocument pipelineDocument = new PipelineDocument(UUID.randomUUID().toString());
          // Both dictionaries map id strings to indices, so inverse() turns the row index here,
          // and each column index below, back into its id string.
          pipelineDocument.setField(jobConfig.getOutputProperties().getRowFieldName(), rowIDDictionary.inverse().get(rowId));
          String columnFieldName = jobConfig.getOutputProperties().getColumnFieldName();
          String columnStrengthFieldName = jobConfig.getOutputProperties().getColumnStrengthFieldName();
          // Column ids and strengths go into two parallel multi-valued fields, highest weight
          // first; for example entries {3: 0.2, 7: 0.9} give columns [id of 7, id of 3] and
          // strengths [0.9, 0.2].
          for (Tuple2<Integer, Double> item : itemList) {
            pipelineDocument.addField(columnFieldName, columnIDDictionary.inverse().get(item._1()));
            pipelineDocument.addField(columnStrengthFieldName, item._2());
          }
          // "self" for the primary dataset's matrix, "cross" for each secondary one.
          if (datasetIndex==0) {
            pipelineDocument.addField("similarity_type_s", "self");
          } else {
            pipelineDocument.addField("similarity_type_s", "cross");
          }
          return pipelineDocument;
        }
      });
      pdds.foreachPartition(new VoidFunction<Iterator<PipelineDocument>>() {
        @Override
        public void call(Iterator<PipelineDocument> objectIterator) throws Exception {
          // Each task writes its partition's documents and adds to the accumulator that run reads
          // once all tasks are done.
          pipelineWriter.write(objectIterator, added);
        }
      });
      i++;
    }
    pipelineWriter.commit();
  }

  /**
   * Returns the datasets as an array of the same length and order.
   */
  public IndexedDataset[] toArray(List<IndexedDataset> datasets) {
    return datasets.toArray(new IndexedDataset[datasets.size()]);
  }

  /**
   * Takes the seed from the additional properties under "random_seed"; a value of any type other
   * than Integer fails the cast, and a missing key falls back to a fixed default.
   */
  private int getRandomSeed(ItemSimilaritySparkJobConfig jobConfig) {
    Integer seed = (Integer) jobConfig.getAdditionalProperties().get("random_seed");
    if (seed==null) {
      return 84310197;
    }
    return seed;
  }

  /**
   * Each input entry is read with the search cluster at the same position in inputSearchClusters,
   * and the row dictionary from one read is passed to the next so all datasets index rows in one
   * space; the first read gets null and starts a new dictionary.
   */
  public List<IndexedDataset> readIndexedDatasets(JavaSparkContext sparkContext) {
    List<IndexedDataset> datasets = new ArrayList<>();
    BiMap<String, Object> rowIds = null;
    int i = 0;
    for (ItemSimilaritySparkJobConfig.InputSolrProperties userItemSolrProperties : jobConfig.getInputProperties()) {
      try {
        IndexedDataset dataset = readDataset(sparkContext, userItemSolrProperties, inputSearchClusters.get(i), rowIds);
        rowIds = dataset.rowIDs();
        datasets.add(dataset);
      } catch (SolrServerException e) {
        // A failed read fails the job, since skipping it would shift every later dataset down one
        // position relative to its config entry.
        throw Throwables.propagate(e);
      }
      i++;
    }
    return datasets;
  }

  /**
   * One column value from an interaction and its weight; Serializable because instances travel
   * through Spark RDDs and shuffles. readDataset uses the one-argument constructor, so every
   * interaction weighs 1.0.
   */
  private static final class ValueWithWeight implements Serializable {
    private final Object value;
    private final Double weight;

    public ValueWithWeight(Object value) {
      this.value = value;
      this.weight = 1.0;
    }
    public ValueWithWeight(Object value, Double weight) {
      this.value = value;
      this.weight = weight;
    }
    public Object getValue() {
      return value;
    }

    public Double getWeight() {
      return weight;
    }
  }
  /**
   * Queries the collection across shards and turns each document into (row, columns) pairs. It
   * then collects the distinct row and column ids to build the dictionaries. Finally it groups all
   * columns of a row into one sparse vector indexed through those dictionaries.
   */
  private IndexedDataset readDataset(JavaSparkContext sparkContext, ItemSimilaritySparkJobConfig.InputSolrProperties userItemSolrProperties, SearchCluster searchCluster, @Nullable BiMap<String, Object> existingRowIdsIn) throws SolrServerException {
    BiMap<String, Object> existingRowIds;
    if (existingRowIdsIn == null) {
      existingRowIds = HashBiMap.create();
    } else {
      existingRowIds = existingRowIdsIn;
    }
    SolrQuery query = createSolrQuery(userItemSolrProperties);
    JavaRDD<SolrDocument> solrRDD = new SolrRDD(searchCluster.getConnectString(), userItemSolrProperties.getCollection()).queryShards(sparkContext, query);
    final String rowFieldName = userItemSolrProperties.getRowFieldName();
    final String columnFieldName = userItemSolrProperties.getColumnFieldName();
    log.info("Created SolrRDD");
    final JavaPairRDD<Object, Collection<ValueWithWeight>> interactions =
      solrRDD.flatMapToPair(new PairFlatMapFunction<SolrDocument, Object, Collection<ValueWithWeight>>() {

        @Override
        public Iterable<Tuple2<Object, Collection<ValueWithWeight>>> call(SolrDocument doc) throws Exception {
          // A document missing either field (null from getFieldValues) adds no interaction.
          Collection<Object> rows = doc.getFieldValues(rowFieldName);
          Collection<Object> cols = doc.getFieldValues(columnFieldName);
          if (rows == null || cols == null) {
            return Collections.emptyList();
          }
          Collection<ValueWithWeight> colsWithWeights = new ArrayList<>(cols.size());
          for (Object col : cols) {
            colsWithWeights.add(new ValueWithWeight(col));
          }
          List<Tuple2<Object, Collection<ValueWithWeight>>> retvals = new ArrayList<>(rows.size());
          for (Object row : rows) {
            // All rows from one document share the same colsWithWeights instance. The reduceByKey
            // below merges into a new collection, so it is never changed.
            retvals.add(new Tuple2<>(row, colsWithWeights));
          }
          return retvals;
        }
      });
    // Cached because the two collects below and the reduceByKey each run over it; without caching
    // each would query Solr again.
    interactions.cache();

    // Started asynchronously so the row-id and column-id jobs run at the same time; the driver
    // blocks only in getRowIds and getColumnIds.
    JavaFutureAction<List<Object>> futureRowIds = interactions.map(new Function<Tuple2<Object, Collection<ValueWithWeight>>, Object>() {
      @Override
      public Object call(Tuple2<Object, Collection<ValueWithWeight>> rowAndCols) throws Exception {
        return rowAndCols._1();
      }
    }).distinct().collectAsync();
    log.info("Started collecting rowIDs");


    JavaFutureAction<List<Object>> futureColumnIds = interactions.flatMap(new FlatMapFunction<Tuple2<Object, Collection<ValueWithWeight>>, Object>() {
      @Override
      public Iterable<Object> call(Tuple2<Object, Collection<ValueWithWeight>> rowAndCols) throws Exception {
        Collection<Object> objects = new ArrayList<>(rowAndCols._2().size());
        for (ValueWithWeight valueWithWeight : rowAndCols._2()) {
          objects.add(valueWithWeight.value);
        }
        return objects;
      }
    }).distinct().collectAsync();
    log.info("Started collecting columnIDs");

    List<Object> rowIds = getRowIds(futureRowIds);
    // Row IDs already in the shared dictionary keep their index, and new ones are appended after
    // them. nrow below is the full dictionary size at this point.
    BiMap<String, Object> rowIdDictionary = asOrderedDictionary(existingRowIds, rowIds);
    final Broadcast<BiMap<String, Object>> rowIdDictionaryBcast = sparkContext.broadcast(rowIdDictionary);

    List<Object> columnIds = getColumnIds(futureColumnIds);
    // The column dictionary starts fresh for each dataset, unlike the shared row dictionary, so
    // column indices mean something only together with this dataset's dictionary.
    BiMap<String, Object> columnIdDictionary = asOrderedDictionary(null, columnIds);
    final Broadcast<BiMap<String, Object>> columnIdDictionaryBcast = sparkContext.broadcast(columnIdDictionary);

    final int nrow = rowIdDictionary.size();
    final int ncol = columnIds.size();

    // Concatenates a row's column lists from all its documents; for example row u1 with documents
    // listing [a, b] and [b] yields [a, b, b].
    final JavaPairRDD<Object, Vector> indexedInteractions = interactions.reduceByKey(new Function2<Collection<ValueWithWeight>, Collection<ValueWithWeight>, Collection<ValueWithWeight>>() {
      @Override
      public Collection<ValueWithWeight> call(Collection<ValueWithWeight> first, Collection<ValueWithWeight> second) throws Exception {
        Collection<ValueWithWeight> merged = new ArrayList<>(first);
        merged.addAll(second);
        return merged;
      }
    }).mapToPair(new PairFunction<Tuple2<Object, Collection<ValueWithWeight>>, Object, Vector>() {
      @Override
      public Tuple2<Object, Vector> call(Tuple2<Object, Collection<ValueWithWeight>> rowCol) throws Exception {
        // Row and column values are looked up by their toString form, the same form
        // asOrderedDictionary used as keys.
        String row = rowCol._1().toString();
        Collection<ValueWithWeight> cols = rowCol._2();
        Object rowIndex = rowIdDictionaryBcast.value().get(row);
        Vector vector = new RandomAccessSparseVector(ncol);
        for (ValueWithWeight element : cols) {
          Object colIndex = columnIdDictionaryBcast.value().get(element.value.toString());
          // setQuick overwrites rather than adds, so a column repeated for a row keeps weight 1.0:
          // the [a, b, b] example gives a = 1.0 and b = 1.0.
          vector.setQuick(Integer.parseInt(colIndex.toString()), element.getWeight());
        }
        return new Tuple2<>(rowIndex, vector);
      }
    });
    // nrow is the size of the shared dictionary, which can exceed the number of rows present in
    // this input.
    CheckpointedDrm<Object> matrix = package$.MODULE$.drmWrap(indexedInteractions.rdd(), nrow, ncol, CacheHint.NONE(), false, ClassTag$.MODULE$.<Object>Int());
    return new IndexedDatasetSpark(matrix, rowIdDictionary, columnIdDictionary);
  }

  /**
   * Blocks until the column-id job finishes; interruption or job failure is logged and rethrown
   * unchecked, which fails the read.
   */
  private List<Object> getColumnIds(JavaFutureAction<List<Object>> futureColumnIds) {
    try {
      final List<Object> columnIds = futureColumnIds.get();
      log.info("Finished collecting columnIDs");
      return columnIds;
    } catch (InterruptedException | ExecutionException e) {
      log.error("Error while waiting for column ids: ", e);
      throw Throwables.propagate(e);
    }
  }

  /**
   * Blocks until the row-id job finishes, failing the same way as getColumnIds.
   */
  private List<Object> getRowIds(JavaFutureAction<List<Object>> futureRowIds) {
    try {
      final List<Object> rowIds = futureRowIds.get();
      log.info("Finished collecting rowIDs");
      return rowIds;
    } catch (InterruptedException | ExecutionException e) {
      log.error("Error while waiting for row ids: ", e);
      throw Throwables.propagate(e);
    }
  }

  /**
   * Every value of a repeated extra parameter is added, not just the first; results are sorted by
   * the configured id field, descending.
   */
  private SolrQuery createSolrQuery(ItemSimilaritySparkJobConfig.InputSolrProperties userItemSolrProperties) {
    SolrQuery query = new SolrQuery(userItemSolrProperties.getQuery());
    for (Map.Entry<String, Collection<String>> param : userItemSolrProperties.getQueryParamsAsMultimap().asMap().entrySet()) {
      query.add(param.getKey(), param.getValue().toArray(new String[param.getValue().size()]));
    }
    query.addSort(userItemSolrProperties.getIdField(), SolrQuery.ORDER.desc);
    return query;
  }

  /**
   * Gives each entry not already present, compared by toString, the next integer after the
   * dictionary's current size; present entries keep their index. A passed-in dictionary is changed
   * in place and returned. Example: existing {u1: 0, u2: 1} with new [u2, u3] adds u3 at index 2.
   */
  private BiMap<String, Object> asOrderedDictionary(BiMap<String, Object> existingDictionary, List<Object> newEntries) {
    int index;
    BiMap<String, Object> dictionary;
    if (existingDictionary != null) {
      index = existingDictionary.size();
      dictionary = existingDictionary;
    } else {
      index = 0;
      dictionary = HashBiMap.create(newEntries.size());
    }
    for (Object entry : newEntries) {
      if (!dictionary.containsKey(entry.toString())) {
        dictionary.put(entry.toString(), index++);
      }
    }
    return dictionary;
  }
}
