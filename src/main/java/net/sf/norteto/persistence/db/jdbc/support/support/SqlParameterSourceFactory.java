package net.sf.norteto.persistence.db.jdbc.support.support;

import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * SqlParameterSource object factory
 */
public interface SqlParameterSourceFactory {

	/**
	 * Creates a parameter source to bind SQL parameter values to.
	 * 
	 * @return a parameter source to bind SQL parameter values to
	 */
	SqlParameterSource getSqlParameterSource();
	
}
