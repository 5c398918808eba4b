/*
 * Each test gets a new Example, and so a new private in-memory H2 database with empty tables. Each
 * test then drives one job of DaoSupport through a PersonDao method or a direct perform call,
 * using the named query for a PersonDao.Operation constant. Auto-increment keys therefore start at
 * 1 in every test.
 */
package net.sf.norteto.persistence.db.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Types;
import java.util.Collections;
import java.util.List;

import net.sf.norteto.persistence.db.jdbc.example.Example;
import net.sf.norteto.persistence.db.jdbc.example.Person;
import net.sf.norteto.persistence.db.jdbc.example.PersonDao;
import net.sf.norteto.persistence.db.jdbc.support.support.EnhancedBeanPropertySqlParameterSource;

import org.junit.Test;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.dao.InvalidDataAccessApiUsageException;

/**
 * One test a job of {@link DaoSupport}, through the example's DAO over a new in-memory database.
 */
public class DaoSupportTest {

	/**
	 * JUnit 4 makes a new instance for each test method, so this field builds fresh tables for
	 * every test.
	 */
	private final Example example = new Example();
	private final PersonDao dao = example.dao;

	/**
	 * Inserts an ACTIVE person with notes "notes of <first>" and createdBy "tester", and returns
	 * the generated row_id.
	 */
	private long insert(String first, String last) {
		return dao.insert(Example.person(first, last, Person.Status.ACTIVE, "notes of " + first), "tester");
	}

	@Test
	public void insertReturnsGeneratedKeyOfTheNamedColumn() {
		// On an empty person table the auto-increment keys come out as 1, then 2.
		assertEquals(1, insert("Ada", "Lovelace"));
		assertEquals(2, insert("Alan", "Turing"));
		// Takes link_id 1 in person_group, so the next group row gets link_id 2.
		dao.addToGroup(1, "first");
		// From here on the key returned by performInsert is read from link_id, not from the
		// default key column.
		dao.setPrimaryKeyColumnName("link_id");
		// This source holds no bean, so its values come only from the parameters added below.
		EnhancedBeanPropertySqlParameterSource parameters = dao.getParameterSource();
		// Binds person 2, the second person inserted above.
		parameters.addParameter("personId", 2L);
		parameters.addParameter("groupName", "second");
		// Expects 2, the link_id of the second person_group row.
		assertEquals(2, dao.performInsert(parameters, PersonDao.Operation.INSERT_PERSON_GROUP));
	}

	@Test
	public void insertWithoutResultStoresRow() {
		// Person 7 need not exist, because person_group declares no foreign key.
		dao.addToGroup(7, "pioneers");
		// H2 upper-cases unquoted column names, so the map key is GROUP_NAME.
		assertEquals(Collections.singletonMap("GROUP_NAME", "pioneers"), example.template.queryForMap(
				"SELECT group_name FROM person_group WHERE person_id = 7", Collections.<String, Object> emptyMap()));
	}

	@Test
	public void deleteReturnsRowCount() {
		long key = insert("Ada", "Lovelace");
		// The second delete of the same key matches no row and returns 0 rather than throwing.
		assertEquals(1, dao.delete(key));
		assertEquals(0, dao.delete(key));
	}

	@Test
	public void listQueryMapsEveryRow() {
		insert("Ada", "Lovelace");
		insert("Alan", "Turing");
		List<Person> persons = dao.list();
		assertEquals(2, persons.size());
		// LIST_PERSONS orders by row_id, so index 1 is the second insert.
		Person alan = persons.get(1);
		assertEquals(2, alan.getRowId());
		// The name_first and name_last aliases fill the nested Name bean.
		assertEquals("Alan", alan.getName().getFirst());
		assertEquals("Turing", alan.getName().getLast());
		assertEquals(Person.Status.ACTIVE, alan.getStatus());
		assertEquals("notes of Alan", alan.getNotes());
		// createdBy comes from the parameter added in insert, not from the bean.
		assertEquals("tester", alan.getCreatedBy());
	}

	@Test
	public void zeroToSingleQueryGivesBeanOrNull() {
		long key = insert("Ada", "Lovelace");
		assertEquals("Ada", dao.find(key).getName().getFirst());
		// key + 1 matches no row, so the zero-or-one query gives null.
		assertNull(dao.find(key + 1));
	}

	@Test
	public void singleResultQueryThrowsOnNoneOrMany() {
		insert("Ada", "Lovelace");
		assertEquals("Ada", dao.getByLastName("Lovelace").getName().getFirst());
		try {
			// No row matches, so the call throws EmptyResultDataAccessException.
			dao.getByLastName("Turing");
			fail();
		} catch (EmptyResultDataAccessException e) {
			// expected
		}
		// A second Lovelace makes the query return two rows.
		insert("Byron", "Lovelace");
		try {
			dao.getByLastName("Lovelace");
			fail();
		} catch (IncorrectResultSizeDataAccessException e) {
			// The exception reports both rows that matched.
			assertEquals(2, e.getActualSize());
		}
	}

	@Test
	public void intQueryCounts() {
		insert("Ada", "Lovelace");
		insert("Alan", "Turing");
		assertEquals(2, dao.count());
	}

	@Test
	public void parameterSourceBindsBeanAddedAndTypedValues() {
		// The status is null here and the query below does not use it.
		EnhancedBeanPropertySqlParameterSource parameters = dao.getParameterSource(Example.person("Ada", "Lovelace", null, "notes"));
		parameters.addParameter("extra", "added");
		parameters.setSqlTypeForParameter("notes", Types.CLOB);
		// The source resolves the nested bean path name.first, the added extra and the CLOB-typed
		// notes together.
		assertEquals("Ada added notes", example.template.queryForObject("SELECT :name.first || ' ' || :extra || ' ' || :notes",
				parameters, String.class));
	}

	@Test
	public void failedOperationIsLoggedAndRethrownUnchanged() {
		// Keeps the real stream so the finally block can restore it for later tests.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			// A plain Object has none of the properties INSERT_PERSON names, so binding fails
			// before the insert runs.
			dao.performInsert(dao.getParameterSource(new Object()), PersonDao.Operation.INSERT_PERSON);
			fail();
		} catch (InvalidDataAccessApiUsageException e) {
			// Passes the captured log as the failure message, so a mismatch shows what was
			// written.
			assertTrue(log.toString(), log.toString().contains("ERROR " + PersonDao.class.getName() + " - "
					+ PersonDao.class.getName() + " operation: INSERT_PERSON " + e.getMessage()));
		} finally {
			System.setErr(err);
		}
	}
}
