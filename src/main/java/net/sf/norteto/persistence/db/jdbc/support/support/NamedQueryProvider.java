package net.sf.norteto.persistence.db.jdbc.support.support;

/**
 * Provides access to named queries. The interface only returns a single
 * query per query name, therefore it is up to the implementation to
 * supply a query consistently to all clients. In a multi-dialect query environment
 * a dedicated implementation should be provided.
 */
public interface NamedQueryProvider {

	/**
	 * Retrieve a query by name. If a query name is not found, null should be returned.
	 * 
	 * @param queryName name of the query to retrieve
	 * @return the desired query or null
	 */
	String getQuery(String queryName);
	
}
