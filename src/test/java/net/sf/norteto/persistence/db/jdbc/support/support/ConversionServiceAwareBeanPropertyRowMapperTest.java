/*
 * Maps one row of literal columns from an H2 SELECT into Holder, checking how underscores in
 * column names become nested property paths. The template comes from an Example; only the query
 * engine is used, not the tables.
 */
package net.sf.norteto.persistence.db.jdbc.support.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Map;

import net.sf.norteto.persistence.db.jdbc.example.Example;
import net.sf.norteto.persistence.db.jdbc.example.Person;

import org.junit.Test;
import org.springframework.beans.TypeMismatchException;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Nested columns mapped by {@link ConversionServiceAwareBeanPropertyRowMapper}.
 */
public class ConversionServiceAwareBeanPropertyRowMapperTest {

	/**
	 * A bean whose nested bean has a nested bean and a primitive property, and whose enum property prefixes a plain one.
	 */
	public static class Holder {

		/**
		 * Stays null unless some column maps into a nested Person path.
		 */
		private Person person;
		private Person.Status status;
		/**
		 * Shares the prefix "status", so status_label tests that a plain property is not read as a
		 * nested path under status.
		 */
		private String statusLabel;

		/** @return the nested person */
		public Person getPerson() {
			return person;
		}

		/** @param person the nested person */
		public void setPerson(Person person) {
			this.person = person;
		}

		/** @return the status */
		public Person.Status getStatus() {
			return status;
		}

		/** @param status the status */
		public void setStatus(Person.Status status) {
			this.status = status;
		}

		/** @return the label, mapped from <tt>status_label</tt> */
		public String getStatusLabel() {
			return statusLabel;
		}

		/** @param statusLabel the label */
		public void setStatusLabel(String statusLabel) {
			this.statusLabel = statusLabel;
		}
	}

	private final NamedParameterJdbcTemplate template = new Example().template;
	private final ConversionServiceAwareBeanPropertyRowMapper<Holder> mapper = new ConversionServiceAwareBeanPropertyRowMapper<Holder>(
			Holder.class, new DefaultConversionService());
	/**
	 * The queries take no parameters.
	 */
	private final Map<String, Object> none = Collections.emptyMap();

	@Test
	public void nestedColumnsMapIntoNestedBeans() {
		// person_name_first goes two levels deep, to person.name.first, and person_rowId reaches a
		// camel-case property. other_column, _person and person_ name no path, and the query still
		// succeeds.
		Holder holder = template.queryForObject("SELECT 'Ada' AS person_name_first, 'RETIRED' AS person_status, 7 AS person_rowId,"
				+ " 'x' AS other_column, 'y' AS _person, 'z' AS person_", none, mapper);
		assertEquals("Ada", holder.getPerson().getName().getFirst());
		assertEquals(Person.Status.RETIRED, holder.getPerson().getStatus());
		assertEquals(7, holder.getPerson().getRowId());
	}

	@Test
	public void columnsNamingNoNestedPathAreLeftToTheSuperclass() {
		// Split on every underscore, person_created_by gives person.created.by, which is no
		// property path, so no Person is created.
		Holder holder = template.queryForObject("SELECT 'L' AS status_label, 'Ada' AS person_created_by", none, mapper);
		assertEquals("L", holder.getStatusLabel());
		assertNull(holder.getPerson());
	}

	@Test
	public void nullIntoPrimitiveIsSkippedWhileMismatchThrows() {
		// NULL cannot go into the primitive rowId, so the value is skipped and rowId stays 0, but
		// Person is still created.
		assertEquals(0, template.queryForObject("SELECT NULL AS person_rowId", none, mapper).getPerson().getRowId());
		try {
			// 'UNKNOWN' is no Status constant, so converting it throws instead of being skipped.
			template.queryForObject("SELECT 'UNKNOWN' AS person_status", none, mapper);
			fail();
		} catch (TypeMismatchException e) {
			// expected
		}
	}
}
