/*
 * Tests index stages end to end against the running program and its Solr: one class-level setup
 * starts the program and creates a collection, then each test stores an index pipeline whose
 * stages are followed by solr-index, posts documents or raw bytes to it with echo on, checks the
 * echoed documents and finally queries Solr for what was indexed. The helpers work in a fixed
 * order: pipeline() first stores and waits for the pipeline, blob() stores any list or model files
 * the stage reads, index() posts and returns the echoed documents, and solr() commits before
 * searching. The collection, the RPC test server and its request log are shared static state.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.service.RunningProgram;
import com.ixsadex.apollo.service.RunningProgram.Reply;
import com.ixsadex.apollo.solr.RunningSolr;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.namefind.NameSampleDataStream;
import opennlp.tools.namefind.TokenNameFinderFactory;
import opennlp.tools.sentdetect.SentenceDetectorFactory;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceSampleStream;
import opennlp.tools.tokenize.TokenSampleStream;
import opennlp.tools.tokenize.TokenizerFactory;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.util.PlainTextByLineStream;
import opennlp.tools.util.TrainingParameters;
import opennlp.tools.util.model.BaseModel;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The parsing, splitting, language, extraction, filtering and RPC index stages, each in an index
 * pipeline of the running program that ends in a solr-index stage.
 */
public class IndexStagesTest {

  /**
   * The single collection every test indexes into and every Solr query reads; it is created once
   * in createCollection, so document ids must differ across tests.
   */
  private static final String C = "coll_stages";
  /**
   * Content type of the JSON document lists built by index(pipeline, docs); the pipeline()
   * readiness probe posts an empty list with it too.
   */
  private static final String DOCS = "application/vnd.ixsadex-document";
  /** Fields not in the schema go to Solr as *_txt. */
  private static final String SOLR_INDEX =
      "{\"type\":\"solr-index\",\"unmapped\":{\"source\":\"/(.*)/\",\"target\":\"$1_txt\",\"operation\":\"move\"}}";

  /**
   * Set only by the indexing-RPC test, so it stays null when that test does not run; static so the
   * class teardown can reach it.
   */
  private static HttpServer rpc;
  /**
   * The HTTP server handler appends from its own thread while the test thread reads the list,
   * hence a copy-on-write list.
   */
  private static final List<String> RPC_REQUESTS = new CopyOnWriteArrayList<>();

  @BeforeClass
  public static void createCollection() throws Exception {
    // Later helpers use the return value of start() as the program's base URL when they build
    // absolute URLs.
    RunningProgram.start();
    // Every test needs the collection, so setup fails at once when it cannot be created.
    assertEquals(200, RunningProgram.call("POST", "/collections", "{\"id\":\"" + C + "\"}").status);
  }

  @AfterClass
  public static void stopServer() {
    // rpc is null unless the RPC test ran.
    if (rpc != null) {
      // A delay of 0 stops the server without waiting for open exchanges.
      rpc.stop(0);
    }
  }

  /** Stores pipeline id: the given stages, then solr-index. */
  private static void pipeline(String id, String... stages) throws Exception {
    // Each stage gets a trailing comma so SOLR_INDEX can close the list; with no stages, as in
    // pipeline("stage_solr"), the list is just the solr-index stage.
    StringBuilder json = new StringBuilder();
    for (String stage : stages) {
      json.append(stage).append(',');
    }
    Reply created = RunningProgram.call("POST", "/index-pipelines",
        "{\"id\":\"" + id + "\",\"stages\":[" + json + SOLR_INDEX + "]}");
    // The reply body is the assertion message, so a rejected pipeline shows why.
    assertEquals(created.body, 200, created.status);
    // the program's pipeline cache learns of a new pipeline from ZooKeeper, a moment later
    long deadline = System.currentTimeMillis() + 10000;
    // A simulated index of an empty list answers 404 until the pipeline is known; polling ends on
    // any other status or after 10 seconds, and a timeout is not asserted here, so the following
    // index call reports the failure.
    while (RunningProgram.call("POST", RunningProgram.start() + "/index-pipelines/" + id + "/collections/" + C
        + "/index?simulate=true", "[]", DOCS).status == 404 && System.currentTimeMillis() < deadline) {
      // At 100 ms a poll, the 10 second deadline allows about 100 attempts.
      Thread.sleep(100);
    }
  }

  /** Indexes pipeline documents (id to fields) through the pipeline; answers the echoed documents. */
  private static List<Map<String, Object>> index(String pipeline, Map<String, Map<String, Object>> docs) throws Exception {
    // Builds the program's document JSON: each document is {"id", "fields"}, with one {"name",
    // "value"} entry per value.
    List<Map<String, Object>> json = new ArrayList<>();
    for (Map.Entry<String, Map<String, Object>> doc : docs.entrySet()) {
      List<Map<String, Object>> fields = new ArrayList<>();
      for (Map.Entry<String, Object> field : doc.getValue().entrySet()) {
        // A List value yields one entry per element with the same name, so doc("tags",
        // Arrays.asList("news", "Draft")) posts two fields named tags; any other value is wrapped
        // as a single value.
        for (Object value : field.getValue() instanceof List ? (List<?>) field.getValue() : Arrays.asList(field.getValue())) {
          Map<String, Object> f = new LinkedHashMap<>();
          f.put("name", field.getKey());
          f.put("value", value);
          fields.add(f);
        }
      }
      Map<String, Object> d = new LinkedHashMap<>();
      d.put("id", doc.getKey());
      d.put("fields", fields);
      json.add(d);
    }
    // No extra query parameters; the document list goes as DOCS content.
    return index(pipeline, "", RunningProgram.MAPPER.writeValueAsBytes(json), DOCS);
  }

  /** Posts raw bytes to the pipeline's index endpoint; answers the echoed documents. */
  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> index(String pipeline, String query, byte[] body, String contentType) throws Exception {
    // echo=true makes the reply list the documents as they left the pipeline; query is appended as
    // is, so it must start with "&", as in "&skipParsing=true".
    URL url = new URL(RunningProgram.start() + "/index-pipelines/" + pipeline + "/collections/" + C + "/index?echo=true" + query);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Content-Type", contentType);
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(body);
    }
    int status = connection.getResponseCode();
    // getInputStream throws for error statuses, so the error stream is read instead to get the
    // reply text into the assertion below.
    try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
      String reply = IOUtils.toString(in, StandardCharsets.UTF_8);
      // Checked only after reading, so a failing status carries the program's reply as its
      // message.
      assertEquals(reply, 200, status);
      return RunningProgram.MAPPER.readValue(reply, List.class);
    }
  }

  /**
   * Takes alternating names and values, so the argument count must be even; an odd count throws at
   * namesAndValues[i + 1].
   */
  private static Map<String, Object> doc(Object... namesAndValues) {
    Map<String, Object> doc = new LinkedHashMap<>();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      // Insertion order is kept, and index() posts fields in this order, which ordered assertions
      // on echoed values rely on.
      doc.put((String) namesAndValues[i], namesAndValues[i + 1]);
    }
    return doc;
  }

  /** The values of a field of an echoed document. */
  private static List<Object> values(Map<String, Object> doc, String name) {
    // Echoed documents have the same fields list as posted ones; a repeated name gives several
    // values in order, and an absent name gives an empty list.
    List<Object> values = new ArrayList<>();
    for (Object field : (List<?>) doc.get("fields")) {
      if (name.equals(((Map<?, ?>) field).get("name"))) {
        values.add(((Map<?, ?>) field).get("value"));
      }
    }
    return values;
  }

  /**
   * Echoed documents may come back in an order set by the stage, so tests look them up by id.
   */
  private static Map<String, Object> byId(List<Map<String, Object>> docs, String id) {
    for (Map<String, Object> doc : docs) {
      if (id.equals(doc.get("id"))) {
        return doc;
      }
    }
    // The message lists all documents, so a wrong id scheme is visible in the failure.
    throw new AssertionError("no document " + id + " in " + docs);
  }

  private static List<Object> ids(List<Map<String, Object>> docs) {
    List<Object> ids = new ArrayList<>();
    for (Map<String, Object> doc : docs) {
      ids.add(doc.get("id"));
    }
    return ids;
  }

  /** The documents Solr finds for the query. */
  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> solr(String query) throws Exception {
    // Commits first so documents indexed by earlier calls are searchable; the commit's status is
    // not checked.
    RunningProgram.call("GET", RunningSolr.solrUrl() + "/" + C + "/update?commit=true", null, null);
    // At most 100 documents are returned, and the query is URL-encoded because it carries spaces,
    // quotes and colons.
    Reply found = RunningProgram.call("GET", RunningSolr.solrUrl() + "/" + C + "/select?wt=json&rows=100&q="
        + URLEncoder.encode(query, "UTF-8"), null, null);
    assertEquals(found.body, 200, found.status);
    // Solr's JSON reply holds the matching documents under response.docs.
    return (List<Map<String, Object>>) ((Map<String, Object>) found.json(Map.class).get("response")).get("docs");
  }

  private static void blob(String id, byte[] bytes) throws Exception {
    // Stores the bytes as a blob under id; stage configs below name such blobs, such as
    // lookup_cities, excluded_tags and the OpenNLP models.
    HttpURLConnection connection = (HttpURLConnection) new URL(RunningProgram.start() + "/blobs/" + id).openConnection();
    connection.setRequestMethod("PUT");
    connection.setRequestProperty("Content-Type", "application/octet-stream");
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(bytes);
    }
    assertEquals(200, connection.getResponseCode());
  }

  private static byte[] utf8(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Builds a one-page PDF with the text in 12-point Helvetica near the page top and the title
   * "Zebra report" in its document information, which the tika test expects back as dc:title.
   */
  private static byte[] pdf(String text) throws Exception {
    try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      PDPage page = new PDPage();
      pdf.addPage(page);
      PDPageContentStream content = new PDPageContentStream(pdf, page);
      content.beginText();
      content.setFont(PDType1Font.HELVETICA, 12);
      content.moveTextPositionByAmount(72, 700);
      content.drawString(text);
      content.endText();
      // The content stream must be closed before save so the page's drawing is written.
      content.close();
      pdf.getDocumentInformation().setTitle("Zebra report");
      pdf.save(out);
      return out.toByteArray();
    }
  }

  @Test
  public void tikaParserTurnsRawPdfHtmlAndZipIntoDocumentsWithTextAndMetadata() throws Exception {
    // addOriginalContent false keeps the stage from adding the raw bytes to its output documents.
    pipeline("stage_tika", "{\"type\":\"tika-parser\",\"addOriginalContent\":false}");
    // skipParsing: the raw bytes come into the pipeline as one document, parsed by its tika-parser
    List<Map<String, Object>> pdf = index("stage_tika", "&skipParsing=true", pdf("Striped zebras graze at noon"), "application/pdf");
    // A PDF is not a container, so it yields exactly one document.
    assertEquals(1, pdf.size());
    assertTrue(values(pdf.get(0), "body").toString(), values(pdf.get(0), "body").toString().contains("Striped zebras graze at noon"));
    assertEquals(Arrays.asList("application/pdf"), values(pdf.get(0), "Content-Type"));
    assertEquals(Arrays.asList("Zebra report"), values(pdf.get(0), "dc:title"));

    // Two entries of different types, so one archive checks both plain text and HTML parsing.
    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
      zip.putNextEntry(new ZipEntry("a.txt"));
      zip.write(utf8("alpha entry text"));
      zip.putNextEntry(new ZipEntry("b.html"));
      zip.write(utf8("<html><head><title>Beta</title></head><body><p>beta entry page</p></body></html>"));
    }
    List<Map<String, Object>> zip = index("stage_tika", "&skipParsing=true", zipped.toByteArray(), "application/zip");
    // Three documents: the archive itself, first, and one per entry, with ids of the form parent +
    // "#" + entry name and a parentId_s field pointing back to the archive.
    assertEquals(ids(zip).toString(), 3, zip.size());
    String parent = (String) zip.get(0).get("id");
    assertTrue(values(byId(zip, parent + "#a.txt"), "body").toString().contains("alpha entry text"));
    assertTrue(values(byId(zip, parent + "#b.html"), "body").toString().contains("beta entry page"));
    assertEquals(Arrays.asList("Beta"), values(byId(zip, parent + "#b.html"), "dc:title"));
    assertEquals(Arrays.asList(parent), values(byId(zip, parent + "#a.txt"), "parentId_s"));
    // CSV content comes out a document a row, csvParsing being on by default
    Map<String, Map<String, Object>> csv = new LinkedHashMap<>();
    // Content posted as a document field rather than raw bytes goes in _raw_content_.
    csv.put("people.csv", doc("_raw_content_", "name,city\nAnn,Oslo\nBob,Rome\n"));
    assertEquals(Arrays.asList("people.csv#0", "people.csv#1"), ids(index("stage_tika", csv)));

    // raw bytes of a rich type are parsed by the default tika-parser before the pipeline
    pipeline("stage_solr");
    List<Map<String, Object>> html = index("stage_solr", "", utf8("<html><head><title>Gamma page</title></head>"
        + "<body><p>gamma words</p></body></html>"), "text/html");
    assertEquals(1, html.size());
    assertTrue(values(html.get(0), "body").toString().contains("gamma words"));
    assertEquals(Arrays.asList("Gamma page"), values(html.get(0), "dc:title"));

    // body is not in the schema, so the unmapped rule of SOLR_INDEX moves it to body_txt; the same
    // holds for the other Solr queries here.
    assertEquals(1, solr("body_txt:zebras").size());
    assertEquals(1, solr("id:\"" + parent + "#a.txt\" AND body_txt:alpha").size());
    assertEquals(1, solr("body_txt:gamma").size());
  }

  @Test
  public void containerSplitterSplitsArchivesCsvTextMboxAndBinaryIntoDocuments() throws Exception {
    // header_line true makes the first CSV row the field names, so people.csv#1 gets name Bob and
    // city Rome.
    pipeline("stage_split", "{\"type\":\"container-splitter\",\"header_line\":true}");
    ByteArrayOutputStream tarred = new ByteArrayOutputStream();
    try (TarArchiveOutputStream tar = new TarArchiveOutputStream(tarred)) {
      for (String name : new String[]{"a.txt", "b.txt"}) {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        // A tar entry's size must equal the bytes written; the text is ASCII, so its character
        // length is its byte length.
        entry.setSize(("entry " + name).length());
        tar.putArchiveEntry(entry);
        tar.write(utf8("entry " + name));
        tar.closeArchiveEntry();
      }
    }
    Map<String, Map<String, Object>> containers = new LinkedHashMap<>();
    // an all-ASCII tar goes through JSON as text, unchanged
    containers.put("x.tar", doc("_raw_content_", new String(tarred.toByteArray(), StandardCharsets.ISO_8859_1), "source_s", "upload"));
    containers.put("people.csv", doc("_raw_content_", "name,city\nAnn,Oslo\nBob,Rome\n"));
    containers.put("notes.txt", doc("_raw_content_", "first note\nsecond note\n"));
    containers.put("mail.mbox", doc("_raw_content_", "From ann@example.com Mon Jan  4 10:00:00 2016\nSubject: one\n\nfirst mail\n"
        + "From bob@example.com Mon Jan  4 11:00:00 2016\nSubject: two\n\nsecond mail\n"));
    List<Map<String, Object>> split = index("stage_split", containers);

    // Each splitter has its own id suffix: tar entry names, CSV rows from 0, text lines from 1 and
    // mbox messages as message-N; order follows the posted documents.
    assertEquals(Arrays.asList("x.tar#a.txt", "x.tar#b.txt", "people.csv#0", "people.csv#1", "notes.txt#1", "notes.txt#2",
        "mail.mbox#message-1", "mail.mbox#message-2"), ids(split));
    // Split records carry their content in _raw_content_ as Base64.
    String b64 = Base64.getEncoder().encodeToString(utf8("entry b.txt"));
    assertEquals(Arrays.asList(b64), values(byId(split, "x.tar#b.txt"), "_raw_content_"));
    // Fields of the container, here source_s, are copied to each record split from it.
    assertEquals(Arrays.asList("upload"), values(byId(split, "x.tar#a.txt"), "source_s"));
    assertEquals(Arrays.asList("Bob"), values(byId(split, "people.csv#1"), "name"));
    assertEquals(Arrays.asList("Rome"), values(byId(split, "people.csv#1"), "city"));
    assertEquals(Arrays.asList(Base64.getEncoder().encodeToString(utf8("second note"))),
        values(byId(split, "notes.txt#2"), "_raw_content_"));
    // The second message decoded must hold only its own headers and body.
    String secondMail = new String(Base64.getDecoder().decode((String) values(byId(split, "mail.mbox#message-2"), "_raw_content_").get(0)),
        StandardCharsets.UTF_8);
    assertTrue(secondMail, secondMail.contains("Subject: two") && secondMail.contains("second mail") && !secondMail.contains("first mail"));
    // The CSV columns name and city are not in the schema, so Solr has them as name_txt and
    // city_txt.
    assertEquals(1, solr("id:\"people.csv#0\" AND name_txt:Ann AND city_txt:Oslo").size());
    assertEquals(1, solr("id:\"x.tar#a.txt\"").size());

    // binary splits only when named, here at a delimiter
    pipeline("stage_split_binary", "{\"type\":\"container-splitter\",\"splitters\":\"binary\",\"bin_delimiter\":\"|\"}");
    Map<String, Map<String, Object>> blob = new LinkedHashMap<>();
    blob.put("data.bin", doc("_raw_content_", "one|two|three"));
    List<Map<String, Object>> records = index("stage_split_binary", blob);
    // The three pieces of "one|two|three" are numbered from 1; records.get(1) is "two".
    assertEquals(Arrays.asList("data.bin#1", "data.bin#2", "data.bin#3"), ids(records));
    assertEquals(Arrays.asList(Base64.getEncoder().encodeToString(utf8("two"))), values(records.get(1), "_raw_content_"));

    // with no delimiter, records are max-length chunks losing no character at a cut; text_count/bin_count of them make a document
    pipeline("stage_split_chunks", "{\"type\":\"container-splitter\",\"splitters\":\"text\",\"text_delimiter\":\"\","
        + "\"text_max_length\":4,\"text_count\":2}");
    Map<String, Map<String, Object>> text = new LinkedHashMap<>();
    text.put("chunks.txt", doc("_raw_content_", "abcdefgh"));
    Map<String, Object> chunks = byId(index("stage_split_chunks", text), "chunks.txt#1");
    assertEquals(Arrays.asList("abcd", "efgh"), values(chunks, "txt_records"));
    assertEquals(Arrays.asList(Base64.getEncoder().encodeToString(utf8("abcdefgh"))), values(chunks, "_raw_content_"));
    // Four-byte chunks of "abcdefghij" are "abcd", "efgh" and "ij", so data.bin#2 holds "efgh".
    pipeline("stage_split_bytes", "{\"type\":\"container-splitter\",\"splitters\":\"binary\",\"bin_max_length\":4}");
    blob.put("data.bin", doc("_raw_content_", "abcdefghij"));
    assertEquals(Arrays.asList(Base64.getEncoder().encodeToString(utf8("efgh"))),
        values(byId(index("stage_split_bytes", blob), "data.bin#2"), "_raw_content_"));
    // bin_count 2 groups the pieces of "a|b|c" in pairs, so data.bin#1 holds "a" and "b" as
    // bin_records.
    pipeline("stage_split_pairs", "{\"type\":\"container-splitter\",\"splitters\":\"binary\",\"bin_delimiter\":\"|\",\"bin_count\":2}");
    blob.put("data.bin", doc("_raw_content_", "a|b|c"));
    assertEquals(Arrays.asList(Base64.getEncoder().encodeToString(utf8("a")), Base64.getEncoder().encodeToString(utf8("b"))),
        values(byId(index("stage_split_pairs", blob), "data.bin#1"), "bin_records"));
  }

  @Test
  public void langDetectFindsTheLanguageOfEachSourceField() throws Exception {
    // Each source field gets its own language in a field named after it with a _lang suffix; the
    // two fields are in different languages to show they are detected apart.
    pipeline("stage_lang", "{\"type\":\"lang-detect\",\"source\":[\"body\",\"title\"],\"outputType\":\"document\"}");
    Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
    docs.put("lang1", doc("body", "The children were playing in the garden while their parents cooked dinner in the kitchen.",
        "title", "Der schnelle braune Fuchs springt über den faulen Hund, während die Kinder im Garten spielen."));
    Map<String, Object> out = index("stage_lang", docs).get(0);
    assertEquals(Arrays.asList("en"), values(out, "body_lang"));
    assertEquals(Arrays.asList("de"), values(out, "title_lang"));
    // The _lang fields are not in the schema, so Solr has them with a _txt suffix.
    assertEquals(1, solr("id:lang1 AND body_lang_txt:en AND title_lang_txt:de").size());
  }

  @Test
  public void regexExtractorAddsMatchesOfFieldsWhoseNamesMatch() throws Exception {
    // The first rule's source is a name pattern, so it reads body and body_extra but not other;
    // the second reads only body and keeps group 1, the part before "@", for users_ss.
    pipeline("stage_regex", "{\"type\":\"regex-extractor\",\"rules\":["
        + "{\"source\":[\"body.*\"],\"target\":\"emails_ss\",\"pattern\":\"[\\\\w.]+@[\\\\w.]+\\\\w\",\"annotateAs\":\"email\"},"
        + "{\"source\":[\"body\"],\"target\":\"users_ss\",\"pattern\":\"([\\\\w.]+)@\",\"group\":1}]}");
    Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
    docs.put("regex1", doc("body", "Write to ann@example.com or bob@test.org.", "body_extra", "cc carl@mail.io", "other", "dan@x.org"));
    Map<String, Object> out = index("stage_regex", docs).get(0);
    assertEquals(new HashSet<>(Arrays.asList("ann@example.com", "bob@test.org", "carl@mail.io")), new HashSet<>(values(out, "emails_ss")));
    // users_ss has only the two addresses from body, since the second rule does not read
    // body_extra.
    assertEquals(Arrays.asList("ann", "bob"), values(out, "users_ss"));
    assertTrue(out.toString(), out.toString().contains("annotations=[{type=email, start=9, end=24"));
    Map<String, Object> solr = solr("id:regex1").get(0);
    // All three addresses reach Solr as values of one multi-valued field.
    assertEquals(3, ((List<?>) solr.get("emails_ss")).size());
  }

  @Test
  public void lookupExtractorFindsTheEntitiesOfListBlobsAndInlineLists() throws Exception {
    // A newline-separated list of city names, read by the stage through its blob id.
    blob("lookup_cities", utf8("New York\nParis\n"));
    // entityTypeMap takes entity types to list blob ids, while additionalEntityMap gives entries
    // inline.
    pipeline("stage_lookup", "{\"type\":\"lookup-extractor\",\"rules\":[{\"source\":[\"body\"],\"target\":\"entities_ss\","
        + "\"entityTypeMap\":{\"city\":[\"lookup_cities\"]},\"additionalEntityMap\":{\"person\":[\"Ann Lee\"]}}]}");
    Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
    docs.put("lookup1", doc("body", "ann lee flew from new york to Paris."));
    Map<String, Object> out = index("stage_lookup", docs).get(0);
    List<Object> entities = values(out, "entities_ss");
    assertEquals(entities.toString(), 3, entities.size());
    // Matching ignores case and returns the text as written in body, so "ann lee" and "new york"
    // come back lower-case while "Paris" keeps its capital.
    assertTrue(entities.toString(), entities.containsAll(Arrays.asList("ann lee", "new york", "Paris")));
    assertEquals(3, ((List<?>) solr("id:lookup1").get(0).get("entities_ss")).size());
  }

  @Test
  public void openNlpExtractorFindsNamesWithModelsReadFromBlobs() throws Exception {
    // Six names in four frames make 24 training sentences, written three ways: raw sentences,
    // tokens with <SPLIT> before the period, and names marked with START and END tags.
    String[] names = {"John Smith", "Mary Jones", "Peter Brown", "Anna White", "Tom Green", "Lisa Black"};
    String[] frames = {"%s went home .", "Yesterday %s met the team .", "The report was written by %s .", "%s lives in a small town ."};
    StringBuilder sentences = new StringBuilder();
    StringBuilder tokens = new StringBuilder();
    StringBuilder people = new StringBuilder();
    for (String name : names) {
      for (String frame : frames) {
        String sentence = String.format(frame, name);
        people.append(String.format(frame, "<START:person> " + name + " <END>")).append('\n');
        tokens.append(sentence.replace(" .", "<SPLIT>.")).append('\n');
        // Each line begins with "Mr. ", so the sentence samples hold periods that do not end a
        // sentence; the blank line after each name's group separates sample documents.
        sentences.append("Mr. ").append(sentence.replace(" .", ".")).append('\n');
      }
      sentences.append('\n');
    }
    TrainingParameters params = new TrainingParameters();
    // Cutoff 0 keeps features seen only once, which this small training set needs; 100 iterations
    // are used for all three models.
    params.put(TrainingParameters.CUTOFF_PARAM, "0");
    params.put(TrainingParameters.ITERATIONS_PARAM, "100");
    // Each trained model is serialized and stored as a blob whose id the stage config names as its
    // model location.
    blob("nlp_sentences", save(SentenceDetectorME.train("en", new SentenceSampleStream(new PlainTextByLineStream(
        new StringReader(sentences.toString()))), new SentenceDetectorFactory("en", true, null, null), params)));
    blob("nlp_tokens", save(TokenizerME.train(new TokenSampleStream(new PlainTextByLineStream(new StringReader(tokens.toString()))),
        new TokenizerFactory("en", null, false, null), params)));
    blob("nlp_person", save(NameFinderME.train("en", "person", new NameSampleDataStream(new PlainTextByLineStream(
        new StringReader(people.toString()))), params, new TokenNameFinderFactory())));

    // Model locations are the blob ids stored above, and entityTypeMap maps the person type to the
    // name model's blob.
    pipeline("stage_opennlp", "{\"type\":\"opennlp-extractor\",\"rules\":[{\"source\":[\"body\"],\"target\":\"people_ss\","
        + "\"sentenceModelLocation\":\"nlp_sentences\",\"tokenizerModelLocation\":\"nlp_tokens\","
        + "\"entityTypeMap\":{\"person\":\"nlp_person\"}}]}");
    Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
    docs.put("nlp1", doc("body", "Yesterday Mary Jones met the team. Peter Brown went home."));
    Map<String, Object> out = index("stage_opennlp", docs).get(0);
    // Names come back in text order, one per sentence.
    assertEquals(Arrays.asList("Mary Jones", "Peter Brown"), values(out, "people_ss"));
    assertEquals(Arrays.asList("Mary Jones", "Peter Brown"), solr("id:nlp1").get(0).get("people_ss"));
  }

  /**
   * Serializes a trained model into bytes for blob().
   */
  private static byte[] save(BaseModel model) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    model.serialize(out);
    return out.toByteArray();
  }

  @Test
  public void exclusionFilterDropsValuesAndDocumentsInItsLists() throws Exception {
    // A one-entry exclusion list stored as a blob.
    blob("excluded_tags", utf8("spam\n"));
    // The first filter removes the listed value from tags; the second reads its list from the blob
    // and, with skipDocument, drops the whole document on a match.
    pipeline("stage_exclusion", "{\"type\":\"exclusion-filter\",\"filters\":["
        + "{\"sourceField\":\"tags\",\"excludeValues\":[\"draft\"]},"
        + "{\"sourceField\":\"tags\",\"location\":\"excluded_tags\",\"skipDocument\":true}]}");
    Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
    // "Draft" is removed although the list says "draft", so value matching ignores case.
    docs.put("excl_kept", doc("tags", Arrays.asList("news", "Draft"), "title", "kept"));
    // "SPAM" matches the blob's "spam", so this document is dropped before Solr.
    docs.put("excl_dropped", doc("tags", Arrays.asList("news", "SPAM"), "title", "dropped"));
    List<Map<String, Object>> out = index("stage_exclusion", docs);
    assertEquals(Arrays.asList("excl_kept"), ids(out));
    assertEquals(Arrays.asList("news"), values(out.get(0), "tags"));
    assertEquals(Arrays.asList("kept"), values(out.get(0), "title"));
    // tags is not in the schema, so only the surviving value reaches Solr as tags_txt.
    assertEquals(Arrays.asList("news"), solr("id:excl_kept").get(0).get("tags_txt"));
    assertTrue(solr("id:excl_dropped").isEmpty());
  }

  @Test
  public void indexingRpcCallsAServiceForEachDocumentAndMergesTheReply() throws Exception {
    // Port 0 lets the system choose a free port, read back through getAddress() when the pipeline
    // URI is built.
    rpc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    rpc.createContext("/enrich/", exchange -> {
      String entity = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
      RPC_REQUESTS.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + entity);
      // The document id is the path after /enrich/, so each reply label names the document it was
      // made for.
      String id = exchange.getRequestURI().getPath().substring("/enrich/".length());
      byte[] reply = utf8("{\"label\":\"label of " + id + "\",\"tags\":[\"x\",\"y\"]}");
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    rpc.start();
    // ${id} and ${title} are filled from the document into the URI, the query parameter and the
    // request body; mappings read the service's JSON reply under /response.
    pipeline("stage_rpc", "{\"type\":\"indexing-rpc\",\"params\":{\"uri\":\"http://127.0.0.1:" + rpc.getAddress().getPort()
        + "/enrich/${id}\",\"method\":\"POST\",\"headers\":{\"Content-Type\":\"application/json\"},"
        + "\"queryParams\":{\"q\":\"${title}\"},\"entity\":\"{\\\"text\\\":\\\"${title}\\\"}\"},"
        + "\"mappings\":[{\"path\":\"/response/label\",\"target\":\"label_s\"},"
        + "{\"path\":\"/response/tags\",\"target\":\"tags_ss\",\"append\":true}]}");
    Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
    // label_s has a stale value and tags_ss an old one, to show a plain mapping replaces while
    // append adds.
    docs.put("rpc1", doc("title", "hello", "label_s", "stale", "tags_ss", "old"));
    Map<String, Object> out = index("stage_rpc", docs).get(0);

    // Exactly one request was made for the one document, with every placeholder filled.
    assertEquals(Arrays.asList("POST /enrich/rpc1?q=hello {\"text\":\"hello\"}"), RPC_REQUESTS);
    assertEquals(Arrays.asList("label of rpc1"), values(out, "label_s"));
    assertEquals(Arrays.asList("old", "x", "y"), values(out, "tags_ss"));
    Map<String, Object> solr = solr("id:rpc1").get(0);
    assertEquals("label of rpc1", solr.get("label_s"));
    assertEquals(Arrays.asList("old", "x", "y"), solr.get("tags_ss"));
    // No error field means the call succeeded.
    assertFalse(solr.containsKey("_rpc_error_t"));
  }

  @Test
  public void indexingRpcLooksUpADocumentInSolrAndMergesItsFields() throws Exception {
    // Puts the looked-up document straight into Solr, committed, before the pipeline runs.
    RunningProgram.call("POST", RunningSolr.solrUrl() + "/" + C + "/update?commit=true",
        "[{\"id\":\"lookup1\",\"label_s\":\"looked up\"}]", "application/json");
    // solr:// calls read Solr's XML answer
    pipeline("stage_rpc_solr", "{\"type\":\"indexing-rpc\",\"params\":{\"uri\":\"solr://" + C + "/select?q=id:${ref_s}\"},"
        + "\"mappings\":[{\"path\":\"/response/result/doc/str[@name='label_s']/text()\",\"target\":\"label_s\"},"
        + "{\"path\":\"/response/result/@numFound\",\"target\":\"ref_found_i\"}]}");
    Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
    docs.put("rpc2", doc("ref_s", "lookup1"));
    Map<String, Object> indexed = index("stage_rpc_solr", docs).get(0);
    assertEquals(Arrays.asList("looked up"), values(indexed, "label_s"));
    // an attribute gives its value once (Solr refuses a second value in a single-valued field)
    assertEquals(Arrays.asList("1"), values(indexed, "ref_found_i"));
    // an answer that parses is no parse error
    assertFalse(RunningProgram.call("GET", "/index-stages/indexing-rpc/metrics", null).body.contains("parse.error"));
  }
}
