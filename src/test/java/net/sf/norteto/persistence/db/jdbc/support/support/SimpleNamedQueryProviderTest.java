/*
 * Checks that a query is found by the name it has in the map passed to setQueries.
 */
package net.sf.norteto.persistence.db.jdbc.support.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;

/**
 * Looking up named queries.
 */
public class SimpleNamedQueryProviderTest {

	@Test
	public void givesQueryByNameAndNullForUnknownName() {
		SimpleNamedQueryProvider provider = new SimpleNamedQueryProvider();
		provider.setQueries(Collections.singletonMap("COUNT", "SELECT COUNT(*) FROM person"));
		assertEquals("SELECT COUNT(*) FROM person", provider.getQuery("COUNT"));
		// An unknown name gives null instead of throwing.
		assertNull(provider.getQuery("UNKNOWN"));
	}
}
