package net.sf.norteto.persistence.db.jdbc.support.support;

import java.util.Map;

/**
 * Simple reference implementation of the <tt>NamedQueryProvider</tt> interface.
 */
public class SimpleNamedQueryProvider implements NamedQueryProvider {

	private Map<String, String> queries;

	@Override
	public String getQuery(String queryName) {
		// Gives null for unknown names. setQueries must be called before the first lookup.
		return queries.get(queryName);
	}

	/**
	 * Set queries to be used
	 * 
	 * @param queries query map
	 */
	public void setQueries(Map<String, String> queries) {
		this.queries = queries;
	}
}
