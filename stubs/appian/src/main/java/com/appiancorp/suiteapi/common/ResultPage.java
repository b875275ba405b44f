// Stand-in for Appian's plug-in SDK (Appian is not on these machines): only what the plug-ins use.
package com.appiancorp.suiteapi.common;

/** One page of the results of a query, and how many results there are in all. */
public class ResultPage {

	private final Object[] results;
	private final long numResults;

	public ResultPage(Object[] results, long numResults) {
		this.results = results;
		this.numResults = numResults;
	}

	public Object[] getResults() {
		return results;
	}

	public long getNumResults() {
		return numResults;
	}
}
