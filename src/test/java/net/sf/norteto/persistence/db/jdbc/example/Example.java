package net.sf.norteto.persistence.db.jdbc.example;

import java.util.HashMap;
import java.util.Map;

import net.sf.norteto.persistence.db.jdbc.support.support.EnhancedBeanPropertySqlParameterSource;
import net.sf.norteto.persistence.db.jdbc.support.support.SimpleNamedQueryProvider;
import net.sf.norteto.persistence.db.jdbc.support.support.SqlParameterSourceFactory;

import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.support.lob.DefaultLobHandler;

/**
 * Plays the caller's part: joins the library's classes over a new private in-memory H2 database and,
 * from {@link #main(String[])}, runs every job through {@link PersonDao}.
 */
public class Example {

	/** Converts parameters to text and column values into bean properties. */
	public final DefaultConversionService conversionService = new DefaultConversionService();
	/** Template over the database. */
	public final NamedParameterJdbcTemplate template = new NamedParameterJdbcTemplate(new SingleConnectionDataSource("jdbc:h2:mem:", true));
	/** The named queries, one for each constant of {@link PersonDao.Operation}. */
	public final SimpleNamedQueryProvider queryProvider = new SimpleNamedQueryProvider();
	/** Hands out a new parameter source on each call. */
	public final SqlParameterSourceFactory parameterSourceFactory = new SqlParameterSourceFactory() {
		@Override
		public SqlParameterSource getSqlParameterSource() {
			EnhancedBeanPropertySqlParameterSource parameterSource = new EnhancedBeanPropertySqlParameterSource(conversionService);
			parameterSource.setLobHandler(new DefaultLobHandler());
			return parameterSource;
		}
	};
	/** The DAO over it all. */
	public final PersonDao dao = new PersonDao(template, queryProvider, parameterSourceFactory, conversionService);

	/**
	 * Creates the tables and the named queries.
	 */
	public Example() {
		template.getJdbcOperations().execute("CREATE TABLE person (row_id BIGINT AUTO_INCREMENT PRIMARY KEY, first_name VARCHAR(50),"
				+ " last_name VARCHAR(50), status VARCHAR(20), notes CLOB, created_by VARCHAR(50))");
		template.getJdbcOperations().execute("CREATE TABLE person_group (link_id BIGINT AUTO_INCREMENT PRIMARY KEY,"
				+ " person_id BIGINT, group_name VARCHAR(50))");
		String select = "SELECT row_id, first_name AS name_first, last_name AS name_last, status, notes, created_by FROM person";
		Map<String, String> queries = new HashMap<String, String>();
		queries.put(PersonDao.Operation.INSERT_PERSON.name(), "INSERT INTO person (first_name, last_name, status, notes, created_by)"
				+ " VALUES (:name.first, :name.last, :status, :notes, :createdBy)");
		queries.put(PersonDao.Operation.INSERT_PERSON_GROUP.name(), "INSERT INTO person_group (person_id, group_name) VALUES (:personId, :groupName)");
		queries.put(PersonDao.Operation.DELETE_PERSON.name(), "DELETE FROM person WHERE row_id = :rowId");
		queries.put(PersonDao.Operation.LIST_PERSONS.name(), select + " ORDER BY row_id");
		queries.put(PersonDao.Operation.FIND_PERSON.name(), select + " WHERE row_id = :rowId");
		queries.put(PersonDao.Operation.GET_PERSON.name(), select + " WHERE last_name = :lastName");
		queries.put(PersonDao.Operation.COUNT_PERSONS.name(), "SELECT COUNT(*) FROM person");
		queryProvider.setQueries(queries);
	}

	/**
	 * @param first first name
	 * @param last last name
	 * @param status the status
	 * @param notes the notes
	 * @return a new person
	 */
	public static Person person(String first, String last, Person.Status status, String notes) {
		Person person = new Person();
		person.getName().setFirst(first);
		person.getName().setLast(last);
		person.setStatus(status);
		person.setNotes(notes);
		return person;
	}

	/**
	 * Runs every job and prints what comes back.
	 * 
	 * @param args not used
	 */
	public static void main(String[] args) {
		PersonDao dao = new Example().dao;
		long ada = dao.insert(person("Ada", "Lovelace", Person.Status.RETIRED, "Wrote the first program."), "example");
		long alan = dao.insert(person("Alan", "Turing", Person.Status.ACTIVE, "Asked whether machines can think."), "example");
		System.out.println("insert: keys " + ada + " and " + alan);
		dao.addToGroup(ada, "pioneers");
		System.out.println("insert without key: " + ada + " joined pioneers");
		System.out.println("list query:");
		for (Person person : dao.list()) {
			System.out.println("  " + person);
		}
		System.out.println("zero-or-one query, key " + alan + ": " + dao.find(alan));
		System.out.println("zero-or-one query, key 99: " + dao.find(99));
		try {
			dao.getByLastName("Nobody");
		} catch (DataAccessException e) {
			System.out.println("single-row query, last name Nobody: threw " + e.getClass().getSimpleName());
		}
		System.out.println("int query: count " + dao.count());
		System.out.println("delete key " + ada + ": " + dao.delete(ada) + " row(s)");
		System.out.println("int query: count " + dao.count());
	}
}
