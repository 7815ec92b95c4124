package com.zaltatro.rainbirdlib.database;

/**
 * Callback run after an update has completed.
 */
public interface ExecuteAfterUpdate {
	/**
	 * Invoked once the update it was registered for has finished.
	 */
	void afterUpdate();
}
