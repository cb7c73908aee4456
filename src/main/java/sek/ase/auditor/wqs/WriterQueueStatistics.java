/*
 * Base type for writer statistics; its toString adds a not-implemented marker to Object's default
 * text.
 */
package sek.ase.auditor.wqs;

public class WriterQueueStatistics
{
	@Override
	public String toString()
	{
		return super.toString() + "---NOT-IMPLEMENTED---";
	}
}
