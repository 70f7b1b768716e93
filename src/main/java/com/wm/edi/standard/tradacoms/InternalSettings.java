package com.wm.edi.standard.tradacoms;

/**
 * The TRADACOMS processing settings agreed between a sender and a receiver.
 */
public interface InternalSettings
{
	/**
	 * Returns true when the settings are the default agreement's.
	 */
	public boolean useDefaultTPA();

	/**
	 * One flag per envelope level, so each level's control number check can be turned on alone.
	 */
	public boolean validateTransmissionControlNumber();

	public boolean validateBatchControlNumber();

	public boolean validateFileControlNumber();

	/**
	 * 0 transmission, 1 batch, 2 file.
	 */
	public int getSplitLevel();

	/**
	 * 3 log an error, 4 log a warning, 5 reject.
	 */
	public int getOutOfSequenceControlNumberAction();

	/**
	 * 3 log an error, 4 log a warning, 5 reject.
	 */
	public int getDuplicateControlNumberAction();

	public boolean useAlternateStorage();
}
