/*
 * Plain row record for the dialpad list; its only logic is compareTo, which orders items by
 * callTime, newest first.
 */
package cn.belratec.voip;

/** One row of the dialpad's call log: a day's calls of one number and type merged. */
public class CallLogItem implements Comparable<CallLogItem> {
	public int id;
	public String cacheName;
	public String callNumber;
	public int callStatus;
	public long callTime;
	public String callNew;
	public String timeinfo;
	public String dateinfo;
	public String geocodedLocation;
	public int count;

	/** Newest first, like the call log's "date desc". */
	@Override
	public int compareTo(CallLogItem another) {
		// Arguments are swapped for descending order: with callTime 200 against 100, the first
		// compares as less and sorts first.
		return Long.compare(another.callTime, callTime);
	}
}
