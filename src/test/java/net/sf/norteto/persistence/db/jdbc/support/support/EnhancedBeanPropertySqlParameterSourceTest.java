/*
 * Checks how the source resolves a name from added parameters first, then from a bean. SQL types
 * resolve in the order explicit override, then added parameter, then bean property. Also covers
 * converting values to text and wrapping CLOB values. Each test gets a new source with a
 * DefaultConversionService.
 */
package net.sf.norteto.persistence.db.jdbc.support.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Types;

import net.sf.norteto.persistence.db.jdbc.example.Example;
import net.sf.norteto.persistence.db.jdbc.example.Person;

import org.junit.Test;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.jdbc.support.lob.DefaultLobHandler;

/**
 * The rules of {@link EnhancedBeanPropertySqlParameterSource}.
 */
public class EnhancedBeanPropertySqlParameterSourceTest {

	private final EnhancedBeanPropertySqlParameterSource parameters = new EnhancedBeanPropertySqlParameterSource(new DefaultConversionService());

	@Test
	public void addedParameterShadowsBeanProperty() {
		// With no bean and no added parameters, no name resolves.
		assertFalse(parameters.hasValue("createdBy"));
		parameters.addParameter("createdBy", "added");
		assertTrue(parameters.hasValue("createdBy"));
		Person person = Example.person("Ada", "Lovelace", null, null);
		person.setCreatedBy("bean");
		// The bean can be set after parameters are added; the added value still wins, and the bean
		// serves the other names.
		parameters.setBeanParameterSource(person);
		assertEquals("added", parameters.getValue("createdBy"));
		assertEquals("Lovelace", parameters.getValue("name.last"));
	}

	@Test
	public void sqlTypeComesFromOverrideThenAddedParameterThenBean() {
		// With no bean, nothing gives a type.
		assertEquals(SqlParameterSource.TYPE_UNKNOWN, parameters.getSqlType("notes"));
		parameters.setBeanParameterSource(new Person());
		// The bean's String property is typed VARCHAR.
		assertEquals(Types.VARCHAR, parameters.getSqlType("notes"));
		parameters.addParameter("notes", "added");
		// An added parameter carries no type, and it hides the bean's VARCHAR.
		assertEquals(SqlParameterSource.TYPE_UNKNOWN, parameters.getSqlType("notes"));
		parameters.setSqlTypeForParameter("notes", Types.CHAR);
		// An explicit type wins over both.
		assertEquals(Types.CHAR, parameters.getSqlType("notes"));
	}

	@Test
	public void valuesConvertToStringAndEnumsToText() {
		parameters.addParameter("number", 42);
		parameters.addParameter("status", Person.Status.ACTIVE);
		// With a conversion service, 42 comes back as the text "42".
		assertEquals("42", parameters.getValue("number"));
		assertEquals("ACTIVE", parameters.getValue("status"));
		EnhancedBeanPropertySqlParameterSource withoutService = new EnhancedBeanPropertySqlParameterSource(null);
		withoutService.addParameter("number", 42);
		withoutService.addParameter("status", Person.Status.ACTIVE);
		// Without a service, other values pass unchanged, but enums still become their names.
		assertEquals(42, withoutService.getValue("number"));
		assertEquals("ACTIVE", withoutService.getValue("status"));
	}

	@Test
	public void clobValueIsWrappedAndNullIsNot() {
		parameters.setBeanParameterSource(Example.person("Ada", "Lovelace", null, "long notes"));
		parameters.setSqlTypeForParameter("notes", Types.CLOB);
		parameters.setLobHandler(new DefaultLobHandler());
		// The CLOB type plus a LOB handler wrap the String in an SqlLobValue.
		assertTrue(parameters.getValue("notes") instanceof SqlLobValue);
		parameters.setBeanParameterSource(new Person());
		// A null note stays null and is not wrapped.
		assertNull(parameters.getValue("notes"));
	}
}
