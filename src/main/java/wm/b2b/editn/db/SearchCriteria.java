package wm.b2b.editn.db;

/**
 * SearchCriteria provides the container objects and named operation codes and values used in doing
 * searches on various database tables.
 *
 */
public class SearchCriteria {

	/**
	 * This operator match if the target value is "equal to" (=) the test value.  The
	 * test value must only contain one element to use this operator.
	 */
	public static final String OP_CODE_EQUALS = "=";

	/**
	 * This operator match if the target value is "not equal to" (<>) the test value.  The
	 * test value must only contain one element to use this operator.
	 */
	public static final String OP_CODE_NOT_EQUALS = "<>";

	/**
	 * This operator match if the field on the target "begins with" (BeginsWith) the
	 * specified test value.  The test value must only contain one element to use this
	 * operator.
	 */
	public static final String OP_CODE_BEGINS_WITH = "BeginsWith";

	/**
	 * This operator match if the field on the target "contains" (Contains) the
	 * specified test value.  The test value must only contain one element to use this
	 * operator.
	 */
	public static final String OP_CODE_CONTAINS = "Contains";

	/**
	 * This unary operator matches if the field on the target "is null" (NULL) the
	 * specified test value.  The test value should be null.
	 */
	public static final String OP_TEST_NULL = "IS NULL";

	/**
	 * This unary operator matches if the target "is not null" (NOT NULL) the
	 * specified test value.  The test value should be null.
	 */
	public static final String OP_TEST_NOT_NULL = "IS NOT NULL";

	// identifier of the given field
	private String fieldID;

	// operation to use to compare the test value and the target's value.
	private String opCode;

	// value used by the operator to select if the value of a field (target) meets specific criteria.
	// This should always be provided as an array.
	private String[] value;

	public String getFieldID() {
		return fieldID;
	}

	public void setFieldID(String fieldID) {
		this.fieldID = fieldID;
	}

	public String getOpCode() {
		return opCode;
	}

	public void setOpCode(String opCode) {
		this.opCode = opCode;
	}

	/**
	 * Returns the stored array itself, so changing its elements changes this criterion.
	 */
	public String[] getValue() {
		return value;
	}

	public void setValue(String[] value) {
		this.value = value;
	}

	/**
	 * Nothing is checked here. The opCode is not matched against the OP_ constants, and the length
	 * of value is not checked against the one-element rule of the binary operators. The array is
	 * kept as passed, so later changes by the caller show through.
	 */
	public SearchCriteria(String fieldid, String code, String[] value) {
		this.fieldID = fieldid;
		this.opCode = code;
		this.value = value;
	}

}
