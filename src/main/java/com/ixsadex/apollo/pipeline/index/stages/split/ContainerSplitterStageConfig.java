/*
 * Adapts the container splitter settings to a pipeline stage configuration, typed
 * "container-splitter" in JSON. The JSON creator builds a ContainerSplitterConfig from the flat
 * stage properties. Every accessor here then delegates to that one object, so the stage JSON reads
 * and writes the same keys the splitter config defines. Unknown keys pass through to the splitter
 * config's additional properties, where the splitter list and the typed options are read.
 */
package com.ixsadex.apollo.pipeline.index.stages.split;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("container-splitter")
@Annotations.Schema(type = "container-splitter", title = "Container splitter",
        description = "Split supported container formats from an input stream into records.")
public class ContainerSplitterStageConfig extends StageConfig {

    /**
     * Never null, because both constructors create one.
     */
    private ContainerSplitterConfig splitterConfig;
    /**
     * True only for instances built by the JSON creator; the protected constructor leaves it false
     * while still supplying a default config.
     */
    private boolean hasSplitterConfig;

    protected ContainerSplitterStageConfig(String id) {
        super(id);
        splitterConfig = new ContainerSplitterConfig();
        hasSplitterConfig = false;
    }

    @JsonCreator
    public ContainerSplitterStageConfig(@JsonProperty("id") String id,
                                        @JsonProperty(ContainerSplitterConfig.SPLITTER_MIN_SIZE) Long archiveMinSize,
                                        @JsonProperty(ContainerSplitterConfig.CSV_FIELD_NAMES) String fieldNames,
                                        @JsonProperty(ContainerSplitterConfig.CSV_HEADER_LINE) Boolean headerLine,
                                        @JsonProperty(ContainerSplitterConfig.CSV_COMMENT) String comment,
                                        @JsonProperty(ContainerSplitterConfig.CSV_DELIMITER) String csvDelimiter,
                                        @JsonProperty(ContainerSplitterConfig.CSV_FORMAT) String csvFormat) {
        super(id);
        // Null arguments leave the splitter config's defaults in place, as its constructor decides
        // field by field.
        splitterConfig = new ContainerSplitterConfig(archiveMinSize, fieldNames, headerLine, comment, csvDelimiter, csvFormat);
        hasSplitterConfig = true;
    }

    @JsonIgnore
    public boolean hasSplitterConfig() {
        return hasSplitterConfig;
    }

    @JsonProperty(ContainerSplitterConfig.SPLITTER_MIN_SIZE)
    public Long getArchiveMinSize() {
        return splitterConfig.getArchiveMinSize();
    }

    @JsonProperty(ContainerSplitterConfig.CSV_FIELD_NAMES)
    public String getFieldNames() {
        return splitterConfig.getFieldNames();
    }

    @JsonProperty(ContainerSplitterConfig.CSV_HEADER_LINE)
    public Boolean isHeaderLine() {
        return splitterConfig.isHeaderLine();
    }

    @JsonProperty(ContainerSplitterConfig.CSV_COMMENT)
    public String getComment() {
        return splitterConfig.getComment();
    }

    @JsonProperty(ContainerSplitterConfig.CSV_DELIMITER)
    public String getCsvDelimiter() {
        return splitterConfig.getCsvDelimiter();
    }

    @JsonProperty(ContainerSplitterConfig.CSV_FORMAT)
    public String getCsvFormat() {
        return splitterConfig.getCsvFormat();
    }

    @JsonAnySetter
    public void setAdditionalProperty(String key, Object value) {
        // Forwarding lets JSON keys such as "splitters" reach the splitter config, which reparses
        // its splitter list on each one.
        splitterConfig.setAdditionalProperty(key, value);
    }

    @Override
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return splitterConfig.getAdditionalProperties();
    }

    @JsonIgnore
    public CSVFormat getCsvParseFormat() {
        return splitterConfig.getCsvParseFormat();
    }

    @JsonIgnore
    public CSVFormat getTsvParseFormat() {
        return splitterConfig.getTsvParseFormat();
    }

    @JsonIgnore
    public Map<Integer, String> getFieldNamesMap() {
        return splitterConfig.getFieldNamesMap();
    }

    @JsonIgnore
    public ContainerSplitterConfig getSplitterConfig() {
        // Returns the shared object itself, so changes made through its setters show up in this
        // stage's getters.
        return splitterConfig;
    }

}
