package com.wm.edi.standard.framework.util;

import com.wm.ff.parse.NodeUsage;

/**
 * What a template makes of a record: it starts a child document, ends the current
 * document, is data of the current document (defined or not), or is an error. Start
 * and end results may carry the usage of the record. Results are equal when their
 * kinds are.
 */
public class BuildResult {
	/**
	 * Only these values take part in equals and hashCode, so each kind must keep a distinct value.
	 */
	static final int START = 0;
	static final int END = 1;
	static final int ALLOWED = 2;
	static final int UNDEFINED = 3;
	static final int ERROR = 4;

	/**
	 * Shared results carry no usage; getStartResult and getEndResult make results that do.
	 */
	public static final BuildResult START_ENVELOPE_RESULT = new BuildResult(START, null);
	public static final BuildResult END_ENVELOPE_RESULT = new BuildResult(END, null);
	public static final BuildResult ALLOWED_DATA_RESULT = new BuildResult(ALLOWED, null);
	public static final BuildResult UNDEFINED_DATA_RESULT = new BuildResult(UNDEFINED, null);
	public static final BuildResult ERROR_RESULT = new BuildResult(ERROR, null);
	/**
	 * These arrays are shared and can be written to; changing an element changes the result for
	 * every caller.
	 */
	public static final BuildResult[] ONE_START = { START_ENVELOPE_RESULT };
	public static final BuildResult[] ONE_ERROR = { ERROR_RESULT };

	private final int _kind;
	private final NodeUsage _usage;

	BuildResult(int kind, NodeUsage usage) {
		_kind = kind;
		_usage = usage;
	}

	/**
	 * A start of a child document on the record of the usage.
	 */
	public static BuildResult getStartResult(NodeUsage usage) {
		return new BuildResult(START, usage);
	}

	/**
	 * An end of the current document on the record of the usage (null: no record of its own).
	 */
	public static BuildResult getEndResult(NodeUsage usage) {
		return new BuildResult(END, usage);
	}

	public boolean isStart() {
		return _kind == START;
	}

	public boolean isEnd() {
		return _kind == END;
	}

	public boolean isError() {
		return _kind == ERROR;
	}

	public NodeUsage getUsage() {
		return _usage;
	}

	/**
	 * Compares kinds only: a start with a usage equals START_ENVELOPE_RESULT, so equals cannot
	 * tell usages apart.
	 */
	public boolean equals(Object o) {
		return o instanceof BuildResult && ((BuildResult)o)._kind == _kind;
	}

	/**
	 * The kind, so hashing agrees with equals.
	 */
	public int hashCode() {
		return _kind;
	}
}
