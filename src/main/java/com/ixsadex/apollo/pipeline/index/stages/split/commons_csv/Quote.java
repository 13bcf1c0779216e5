/*
 * Names four quoting choices as bare enum constants with no data or behavior.
 */
package com.ixsadex.apollo.pipeline.index.stages.split.commons_csv;

public enum Quote {
	ALL,
	MINIMAL,
	NON_NUMERIC,
	NONE;
}
