package net.sf.norteto.persistence.db.jdbc;

import java.util.List;

import net.sf.norteto.persistence.db.jdbc.support.support.EnhancedBeanPropertySqlParameterSource;
import net.sf.norteto.persistence.db.jdbc.support.support.NamedQueryProvider;
import net.sf.norteto.persistence.db.jdbc.support.support.SqlParameterSourceFactory;

import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * Simple Spring JDBC data access framework to handle insert-update-delete queries.
 */
public abstract class DaoSupport {

	protected NamedParameterJdbcOperations jdbcTemplate;
	protected NamedQueryProvider queryProvider;
	protected SqlParameterSourceFactory sqlParameterSourceFactory;
	/**
	 * Column whose generated value performInsert reads back as the new key. Change it with
	 * setPrimaryKeyColumnName before the first insert.
	 */
	private String primaryKeyColumnName = "row_id";

	/**
	 * Constructor to initialise dependencies
	 * 
	 * @param jdbcTemplate the JDBC template
	 * @param queryProvider the query provider
	 * @param sqlParameterSourceFactory object factory for SQL parameter 
	 */
	protected DaoSupport(NamedParameterJdbcOperations jdbcTemplate, NamedQueryProvider queryProvider,
			SqlParameterSourceFactory sqlParameterSourceFactory) {
		this.jdbcTemplate = jdbcTemplate;
		this.queryProvider = queryProvider;
		this.sqlParameterSourceFactory = sqlParameterSourceFactory;
	}
	
	/**
	 * Log exception details
	 * 
	 * @param method the method name invoked
	 * @param ex the exception
	 */
	protected void logException(String method, DataAccessException ex) {
		// Stays empty when there is no cause, so the log line then ends with the exception
		// message.
		String cause = "";
		if (ex.getCause() != null) {
			cause = " - Cause: " + ex.getCause().getMessage();
		}
		String className = this.getClass().getName();
		// The logger is looked up by the runtime class name, so entries appear under the concrete
		// DAO subclass.
		LoggerFactory.getLogger(className).error("{} operation: {} {}{}", className, method, ex.getMessage(), cause);
	}

	/**
	 * Execute an insert SQL query. 
	 * 
	 * @param parameterSource SQL query parameters
	 * @param operation operation name as per queryProvider interface
	 * @return newly generated primary key
	 */
	protected long performInsert(SqlParameterSource parameterSource, Enum<?> operation) {
		try {
			// The enum constant's name is the lookup key, so constant names must match the
			// provider's query names exactly.
			String query = queryProvider.getQuery(operation.name());
			KeyHolder generatedKeyHolder = new GeneratedKeyHolder();
			// Asks the driver to return only the named key column.
			jdbcTemplate.update(query, parameterSource, generatedKeyHolder, new String[] { primaryKeyColumnName });
			// Expects exactly one generated key and widens it to long.
			return generatedKeyHolder.getKey().longValue();
		} catch (DataAccessException e) {
			logException(operation.name(), e);
			// Rethrown unchanged after logging, so callers still see the original exception type.
			throw e;
		}
	}
	
	/**
	 * Execute a simple insertWithoutId query - useful for cross-reference table inserts.
	 * 
	 * @param parameterSource SQL query parameters
	 * @param operation operation name as per queryProvider interface
	 */
	protected void performInsertWithoutResult(SqlParameterSource parameterSource, Enum<?> operation) {
		try {
			String query = queryProvider.getQuery(operation.name());
			jdbcTemplate.update(query, parameterSource);
		} catch (DataAccessException e) {
			logException(operation.name(), e);
			throw e;
		}
	}

	/**
	 * Execute a delete SQL query.
	 * 
	 * @param parameterSource SQL query parameters
	 * @param operation operation name as per queryProvider interface
	 * @return number of rows deleted
	 */
	protected int performDelete(SqlParameterSource parameterSource, Enum<?> operation) {
		try {
			String query = queryProvider.getQuery(operation.name());
			// Returns the affected row count. No matching rows gives 0 rather than an exception.
			return jdbcTemplate.update(query, parameterSource);
		} catch (DataAccessException e) {
			logException(operation.name(), e);
			throw e;
		}
	}

	/**
	 * Execute a multi-row SQL select and use a row mapper to create results.
	 * 
	 * @param <T> type of result object
	 * @param parameterSource SQL query parameters
	 * @param operation operation name as per queryProvider interface
	 * @param rowMapper row to result object mapper
	 * @return list of result objects
	 */
	protected <T> List<T> performQuery(SqlParameterSource parameterSource, Enum<?> operation, ParameterizedRowMapper<T> rowMapper) {
		try {
			String query = queryProvider.getQuery(operation.name());
			// No matching rows gives an empty list.
			return jdbcTemplate.query(query, parameterSource, rowMapper);
		} catch (DataAccessException e) {
			logException(operation.name(), e);
			throw e;
		}
	}
	
	/**
	 * Execute a zero to single row SQL select and use a row mapper to create results. If zero rows are found the query returns a null object.
	 * 
	 * @param <T> type of result object
	 * @param parameterSource SQL query parameters
	 * @param operation operation name as per queryProvider interface
	 * @param rowMapper row to result object mapper
	 * @return result object
	 */
	protected <T> T performQueryForZeroToSingleResult(SqlParameterSource parameterSource, Enum<?> operation, ParameterizedRowMapper<T> rowMapper) {
		try {
			String query = queryProvider.getQuery(operation.name());
			// Zero rows throws EmptyResultDataAccessException, handled below. More than one row
			// throws a size exception that is logged and rethrown.
			return jdbcTemplate.queryForObject(query, parameterSource, rowMapper);
		} catch (EmptyResultDataAccessException e) {
			// The subclass is caught before DataAccessException, so an empty result becomes null
			// without a log entry.
			return null;
		} catch (DataAccessException e) {
			logException(operation.name(), e);
			throw e;
		}
	}

	/**
	 * Execute a single-row SQL select and use a row mapper to create a result object. A DataAccessException is thrown when no records or multiple records are found. 
	 * 
	 * @param <T> type of result object
	 * @param parameterSource SQL query parameters
	 * @param operation operation name as per queryProvider interface
	 * @param rowMapper row to result object mapper
	 * @return result object
	 */
	protected <T> T performQueryForSingleResult(SqlParameterSource parameterSource, Enum<?> operation, ParameterizedRowMapper<T> rowMapper) {
		try {
			String query = queryProvider.getQuery(operation.name());
			// Zero rows and more than one row both end here as logged DataAccessExceptions.
			return jdbcTemplate.queryForObject(query, parameterSource, rowMapper);
		} catch (DataAccessException e) {
			logException(operation.name(), e);
			throw e;
		}
	}

	/**
	 * Execute an aggregate SQL select statement. Very useful in running count queries.
	 * 
	 * @param parameterSource SQL query parameters
	 * @param operation operation name as per queryProvider interface
	 * @return integer result
	 */
	protected int performQueryForIntResult(SqlParameterSource parameterSource, Enum<?> operation) {
		try {
			String query = queryProvider.getQuery(operation.name());
			// A SQL NULL result comes back as 0. A query that returns no row throws instead.
			return jdbcTemplate.queryForInt(query, parameterSource);
		} catch (DataAccessException e) {
			logException(operation.name(), e);
			throw e;
		}
	}
	
	/**
	 * Returns an enhanced instance of an SqlParameterSource created via the provided sqlParameterSourceFactory object.
	 *  
	 * @return enhanced version of an SqlParameterSource
	 */
	protected EnhancedBeanPropertySqlParameterSource getParameterSource() {
		// The factory must produce an EnhancedBeanPropertySqlParameterSource; any other
		// SqlParameterSource fails this cast.
		return (EnhancedBeanPropertySqlParameterSource)sqlParameterSourceFactory.getSqlParameterSource();
	}

	/**
	 * <p>Returns an enhanced instance of SqlParameterSource created via the provided sqlParameterSourceFactory object, wrapping the sourceBean 
	 * provided. This is the easiest way to create an EnhancedBeanPropertySqlParameterSource with a wrapped JavaBean.</p>
	 * 
	 * <p>In most update and insert queries invoking this method followed by one or more invocation of addParameter(String paramName, Object paramValue), and 
	 * setSqlTypeForParameter(String paramName, int sqlType) provides optional mechanism to override individual persistent bean properties or provide missing 
	 * properties. This helps in updating bean objects whose properties do not map 1:1 from the object being handled in Java to the underlying persistence layer 
	 * (RDBMS tables).</p>
	 * 
	 * @param sourceBean the JavaBean that is to be wrapped by the returned SqlParameterSource implementation
	 * @return enhanced version of an SqlParameterSource
	 */
	protected EnhancedBeanPropertySqlParameterSource getParameterSource(Object sourceBean) {
		// The factory's source is modified in place to wrap the bean.
		EnhancedBeanPropertySqlParameterSource parameterSource = getParameterSource();
		parameterSource.setBeanParameterSource(sourceBean);
		return parameterSource;
	}

	public void setPrimaryKeyColumnName(String primaryKeyColumnName) {
		this.primaryKeyColumnName = primaryKeyColumnName;
	}
}
