/*
 * Implemented by PrimarySite, which queues each event string for its writer thread and reports a
 * fixed priority.
 */
package com.galvetix.admintool.autosync;

public interface UpdateNotifier {
	public void updatedNotify(String eventValue);

	public int noifierPriority();

}
