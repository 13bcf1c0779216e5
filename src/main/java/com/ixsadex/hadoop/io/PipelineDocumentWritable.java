/*
 * Turns a PipelineDocument into Hadoop's binary Writable form and back. write emits the id, then
 * metadata as a count followed by key/value pairs, then fields grouped by name, each group with
 * its own count. Each field is written as its name, its value as JSON or a marker, and a count
 * followed by annotations. readFields must read exactly that order back: it builds a new document
 * from the id and adds each entry through the document's add methods. Strings go through Hadoop
 * Text, so a null is written as "" and reads back as "", not null.
 */
package com.ixsadex.hadoop.io;

import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.Annotation;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineDocumentWritable implements Writable {
  // marker written in place of a null field value
  public static final String DUMMY_HOLDER = "--NA--";

  private static transient Logger log = LoggerFactory.getLogger(PipelineDocumentWritable.class);

  protected PipelineDocument document;

  /**
   * One mapper is shared by all instances. Values are read back with Object.class as the target,
   * so the stream keeps only the JSON and not the value's original class.
   */
  protected static final ObjectMapper objectMapper = ObjectMapperFactory.create();

  /**
   * Hadoop creates writables through this constructor and then calls readFields. The document
   * stays null until readFields or the setter supplies one.
   */
  public PipelineDocumentWritable() {}

  public PipelineDocumentWritable(PipelineDocument document) {
    this.document = document;
  }

  public PipelineDocument getPipelineDocument() {
    return document;
  }

  public void setPipelineDocument(PipelineDocument document) {
    this.document = document;
  }

  @Override
  public void write(DataOutput dataOutput) throws IOException {
    // Needs a non-null document. The three sections must stay in the same order as in readFields.
    writeString(document.getId(), dataOutput);
    writeMetadata(document.getMetadata(), dataOutput);
    writeDocFields(document.getFields(), dataOutput);
  }

  /**
   * Text writes a variable-length byte count followed by UTF-8 bytes, so readString can always
   * find where the string ends.
   */
  protected void writeString(String str, DataOutput dataOutput) throws IOException {
    if (str != null)
      Text.writeString(dataOutput, str);
    else
      Text.writeString(dataOutput, "");
  }

  protected String readString(DataInput in) throws IOException {
    return Text.readString(in);
  }

  @Override
  public void readFields(DataInput dataInput) throws IOException {
    String id = readString(dataInput);
    // Each read starts from a new document holding the id, so a reused writable does not mix in
    // fields or metadata from the previous record.
    document = new PipelineDocument(id, new ArrayList<>(), null, null);

    readMetadata(dataInput);
    readDocFields(dataInput);
  }

  protected void readDocFields(DataInput in) throws IOException {
    // The count is the number of name groups, not the total number of fields. For two groups of
    // three fields each, the stream holds 2, then two group headers, each followed by 3.
    int len = in.readInt();
    if (len > 0) {
      Map<String, List<PipelineField>> docFields = this.document.getFields();
      for (int i = 0; i < len; i++) {
        // The group name is read to advance the stream. Each field is added through addField from
        // the name stored with the field itself.
        String key = readString(in);
        if (key != null) {
          int lenFields = in.readInt();
          for (int j = 0; j < lenFields; j++) {
            PipelineField field = readPipelineField(in);
            if (field != null)
              this.document.addField(field);
          }
        }
      }
    }
  }

  protected void writeDocFields(Map<String, List<PipelineField>> fields, DataOutput dataOutput) throws IOException {
    if (fields == null || fields.isEmpty()) {
      dataOutput.writeInt(0);
    } else {
      // Writes the group count first, then each group's name, its field count and its fields,
      // matching the order readDocFields reads.
      dataOutput.writeInt(fields.size());
      for (Map.Entry<String, List<PipelineField>> entry : fields.entrySet()) {
        writeString(entry.getKey(), dataOutput);
        dataOutput.writeInt(entry.getValue().size());
        Iterator<PipelineField> iterator = entry.getValue().iterator();
        while (iterator.hasNext()) {
          PipelineField next = iterator.next();
          writePipelineField(next, dataOutput);
        }
      }
    }
  }

  /**
   * Layout: name, then the value, then the annotation count and annotations. A value of 42 is
   * written as the JSON string 42, and a null value as DUMMY_HOLDER. A string value equal to the
   * marker is written JSON-quoted, with surrounding quote characters, so it does not match the
   * marker.
   */
  protected void writePipelineField(PipelineField field, DataOutput out) throws IOException {
    writeString(field.getName(), out);

    Object theVal = field.getValue();
    if (theVal != null) {
      String valAsString = objectMapper.writeValueAsString(theVal);
      writeString(valAsString, out);
    } else {
      writeString(DUMMY_HOLDER, out);
    }


    List<Annotation> annots = field.getAnnotations();
    if (annots != null && !annots.isEmpty()) {
      out.writeInt(annots.size());
      for (Annotation annot : annots) {
        writeAnnotation(annot, out);
      }
    } else {
      out.writeInt(0);
    }
  }

  protected PipelineField readPipelineField(DataInput in) throws IOException {
    PipelineField result = new PipelineField();

    String name = readString(in);
    if (name != null)
      result.setName(name);

    String theValStr = readString(in);
    // The marker means no value was written, so the field's value is left unset.
    if (theValStr != null && !theValStr.equals(DUMMY_HOLDER)) {
      Object theVal = objectMapper.readValue(theValStr, Object.class);
      if (theVal != null) {
        result.setValue(theVal);
      } else {
        log.warn("Couldn't convert JSON string: {}", theValStr);
      }
    }

    // Annotations are set only when the count is positive, so a field written with none keeps
    // PipelineField's default annotations.
    List<Annotation> annots = new ArrayList<Annotation>();
    int len = in.readInt();
    if (len > 0) {
      for (int i = 0; i < len; i++) {
        Annotation annot = readAnnotation(in);
        if (annot != null)
          annots.add(annot);
      }
      result.setAnnotations(annots);
    }

    return result;
  }

  /**
   * Layout: type string, start and end as longs, then the feature count and each key/value pair.
   */
  protected void writeAnnotation(Annotation annot, DataOutput out) throws IOException {
    writeString(annot.getType(), out);
    out.writeLong(annot.getStart());
    out.writeLong(annot.getEnd());
    Map<String, String> features = annot.getFeatures();
    if (features == null || features.isEmpty()) {
      out.writeInt(0);
    } else {
      out.writeInt(features.size());
      for (Map.Entry<String, String> entry : features.entrySet()) {
        writeString(entry.getKey(), out);
        writeString(entry.getValue(), out);
      }
    }
  }

  protected Annotation readAnnotation(DataInput in) throws IOException {
    Annotation annotation = new Annotation();
    String type = readString(in);
    annotation.setType(type);
    annotation.setStart(in.readLong());
    annotation.setEnd(in.readLong());
    int featuresSize = in.readInt();
    if (featuresSize > 0) {
      Map<String, String> features = new HashMap<String, String>();
      for (int i = 0; i < featuresSize; i++) {
        // Java evaluates arguments left to right, so the key is read from the stream before its
        // value.
        features.put(readString(in), readString(in));
      }
      annotation.addFeatures(features);
    }
    return annotation;
  }

  /**
   * Mirrors writeMetadata: a count, then that many key/value string pairs, each added through
   * addMetadata.
   */
  protected void readMetadata(DataInput in) throws IOException {
    int len = in.readInt();
    if (len > 0) {
      Map<String, String> metadata = this.document.getMetadata();
      for (int i = 0; i < len; i++) {
        String key = readString(in);
        String val = readString(in);
        this.document.addMetadata(key, val);
      }
    }
  }

  protected void writeMetadata(Map<String, String> metadata, DataOutput out) throws IOException {
    if (metadata == null || metadata.isEmpty()) {
      out.writeInt(0);
    } else {
      out.writeInt(metadata.size());
      for (Map.Entry<String, String> entry : metadata.entrySet()) {
        writeString(entry.getKey(), out);
        writeString(entry.getValue(), out);
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PipelineDocumentWritable))
      return false;
    PipelineDocumentWritable otherDocument = (PipelineDocumentWritable) o;
    // Equality is delegated wholly to the documents, so two writables are equal when their
    // documents are.
    return getPipelineDocument().equals(otherDocument.getPipelineDocument());
  }

  @Override
  public int hashCode() {
    // The hash comes from the id alone, so documents that share an id fall into the same bucket.
    return document.getId().hashCode(); // todo: do we need to calculate a better hashcode?
  }

  @Override
  public String toString() {
    return "PipelineDocumentWritable{" +
      "document=" + document +
      '}';
  }
}
