/*
 * Holds one lexed piece of input: its type, its text and a ready flag. reset returns all three to
 * their starting values so one instance can be reused.
 */
package com.ixsadex.apollo.pipeline.index.stages.split.commons_csv;

final class Token {
	private static final int INITIAL_TOKEN_LENGTH = 50;

	static enum Type {
		INVALID,
		TOKEN,
		EOF,
		EORECORD,
		COMMENT;
	}

	Type type = Type.INVALID;
	/**
	 * The buffer starts with room for 50 chars and grows as needed; it is final, so reset clears
	 * it in place.
	 */
	final StringBuilder content = new StringBuilder(INITIAL_TOKEN_LENGTH);
	boolean isReady;

	void reset() {
		this.content.setLength(0);
		this.type = Type.INVALID;
		this.isReady = false;
	}

	@Override
	public String toString() {
		return this.type.name() + " [" + this.content.toString() + "]";
	}
}
