package net.sf.norteto.persistence.db.jdbc.example;

import java.sql.Types;
import java.util.List;

import net.sf.norteto.persistence.db.jdbc.DaoSupport;
import net.sf.norteto.persistence.db.jdbc.support.support.ConversionServiceAwareBeanPropertyRowMapper;
import net.sf.norteto.persistence.db.jdbc.support.support.EnhancedBeanPropertySqlParameterSource;
import net.sf.norteto.persistence.db.jdbc.support.support.NamedQueryProvider;
import net.sf.norteto.persistence.db.jdbc.support.support.SqlParameterSourceFactory;

import org.springframework.core.convert.ConversionService;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

/**
 * The example's DAO: each method runs one operation, named by a constant of {@link Operation}.
 */
public class PersonDao extends DaoSupport {

	/**
	 * The operations; each name is the name of a query in the query provider.
	 */
	public enum Operation {
		INSERT_PERSON, INSERT_PERSON_GROUP, DELETE_PERSON, LIST_PERSONS, FIND_PERSON, GET_PERSON, COUNT_PERSONS
	}

	private final ConversionServiceAwareBeanPropertyRowMapper<Person> rowMapper;

	/**
	 * @param jdbcTemplate the JDBC template
	 * @param queryProvider the named queries
	 * @param sqlParameterSourceFactory hands out the parameter sources
	 * @param conversionService converts column values into bean properties
	 */
	public PersonDao(NamedParameterJdbcOperations jdbcTemplate, NamedQueryProvider queryProvider,
			SqlParameterSourceFactory sqlParameterSourceFactory, ConversionService conversionService) {
		super(jdbcTemplate, queryProvider, sqlParameterSourceFactory);
		this.rowMapper = new ConversionServiceAwareBeanPropertyRowMapper<Person>(Person.class, conversionService);
	}

	/**
	 * @param person the person to insert
	 * @param createdBy who inserts it
	 * @return the generated key
	 */
	public long insert(Person person, String createdBy) {
		EnhancedBeanPropertySqlParameterSource parameters = getParameterSource(person);
		parameters.addParameter("createdBy", createdBy);
		parameters.setSqlTypeForParameter("notes", Types.CLOB);
		return performInsert(parameters, Operation.INSERT_PERSON);
	}

	/**
	 * @param personId key of the person
	 * @param groupName the group the person joins
	 */
	public void addToGroup(long personId, String groupName) {
		EnhancedBeanPropertySqlParameterSource parameters = getParameterSource();
		parameters.addParameter("personId", personId);
		parameters.addParameter("groupName", groupName);
		performInsertWithoutResult(parameters, Operation.INSERT_PERSON_GROUP);
	}

	/**
	 * @param rowId key of the person
	 * @return the number of rows deleted
	 */
	public int delete(long rowId) {
		return performDelete(keyParameter(rowId), Operation.DELETE_PERSON);
	}

	/**
	 * @return every person, by key
	 */
	public List<Person> list() {
		return performQuery(getParameterSource(), Operation.LIST_PERSONS, rowMapper);
	}

	/**
	 * @param rowId key of the person
	 * @return the person, or null when there is none
	 */
	public Person find(long rowId) {
		return performQueryForZeroToSingleResult(keyParameter(rowId), Operation.FIND_PERSON, rowMapper);
	}

	/**
	 * @param lastName the last name
	 * @return the one person of that last name; throws when there is none or more than one
	 */
	public Person getByLastName(String lastName) {
		EnhancedBeanPropertySqlParameterSource parameters = getParameterSource();
		parameters.addParameter("lastName", lastName);
		return performQueryForSingleResult(parameters, Operation.GET_PERSON, rowMapper);
	}

	/**
	 * @return the number of persons
	 */
	public int count() {
		return performQueryForIntResult(getParameterSource(), Operation.COUNT_PERSONS);
	}

	private EnhancedBeanPropertySqlParameterSource keyParameter(long rowId) {
		EnhancedBeanPropertySqlParameterSource parameters = getParameterSource();
		parameters.addParameter("rowId", rowId);
		return parameters;
	}
}
