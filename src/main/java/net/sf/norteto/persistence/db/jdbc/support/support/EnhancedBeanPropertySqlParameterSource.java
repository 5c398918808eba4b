package net.sf.norteto.persistence.db.jdbc.support.support;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.convert.ConversionService;
import org.springframework.jdbc.core.namedparam.AbstractSqlParameterSource;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.jdbc.support.lob.LobHandler;

/**
 * Enhanced implementation of the SqlParameterSource interface that gets its parameter values from the properties of a supplied JavaBean. It also
 * allows to add other arbitrary parameters. Before being inserted into a <tt>SQL</tt> template, parameter values are converted to <tt>String</tt>
 * where Spring's type conversion system supports it.
 * 
 */
public class EnhancedBeanPropertySqlParameterSource extends AbstractSqlParameterSource {

	private SqlParameterSource beanPropertySource;
	private MapSqlParameterSource additionalParameters;
	private ConversionService conversionService;
	private LobHandler lobHandler;
	/**
	 * Explicit overrides take precedence over every other type source in getSqlType.
	 */
	private Map<String, Integer> parameterToSqlType;

	/**
	 * Create a new EnhancedBeanPropertySqlParameterSource using the given conversion service.
	 */
	public EnhancedBeanPropertySqlParameterSource(ConversionService conversionService) {
		this.additionalParameters = new MapSqlParameterSource();
		this.parameterToSqlType = new HashMap<String, Integer>();
		this.conversionService = conversionService;
	}
	
	public void setLobHandler(LobHandler lobHandler) {
		this.lobHandler = lobHandler;
	}

	/**
	 * Register a JavaBean as this object parameter source
	 * 
	 * @param bean the object wrapped by the SqlParameterSource
	 */
	public void setBeanParameterSource(Object bean) {
		// Replaces any earlier bean. Added parameters and type overrides are kept.
		this.beanPropertySource = new BeanPropertySqlParameterSource(bean);
	}

	/**
	 * Register an arbitrary parameter to add to the JavaBean parameter source
	 * 
	 * @param paramName parameter name
	 * @param paramVal parameter value with supported SQL type
	 */
	public void addParameter(String paramName, Object paramVal) {
		this.additionalParameters.addValue(paramName, paramVal);
	}

	/**
	 * Override the SQL type for a named parameter
	 * 
	 * @param paramName parameter name
	 * @param sqlType SQL Type code
	 */
	public void setSqlTypeForParameter(String paramName, int sqlType) {
		this.parameterToSqlType.put(paramName, sqlType);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * If not found in explicitly registered parameters, it looks for this parameter name among the JavaBean properties
	 */
	@Override
	public boolean hasValue(String paramName) {
		// Added parameters shadow bean properties of the same name.
		if (additionalParameters.hasValue(paramName)) {
			return true;
		}
		return beanHasValue(paramName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getValue(String paramName) throws IllegalArgumentException {
		if (additionalParameters.hasValue(paramName)) {
			return convertIfNecessary(paramName, additionalParameters.getValue(paramName));
		} else {
			return convertIfNecessary(paramName, beanValue(paramName));
		}
	}

	/**
	 * Check if there is a JavaBean parameter with the desired parameter name
	 * 
	 * @param paramName parameter name
	 * @return parameter presence flag
	 */
	private boolean beanHasValue(String paramName) {
		if (beanPropertySource != null) {
			return beanPropertySource.hasValue(paramName);
		} else {
			return false;
		}
	}

	/**
	 * Get the JavaBean parameter with the desired parameter name
	 * 
	 * @param paramName parameter name
	 * @return JavaBean parameter or null if the JavaBean is missing
	 */
	private Object beanValue(String paramName) {
		if (beanPropertySource != null) {
			return beanPropertySource.getValue(paramName);
		} else {
			return null;
		}
	}

	/**
	 * Convert the provided object to a <tt>String</tt> if the {@link ConversionService} supports it. Enums are returned as their string form and
	 * values of <tt>CLOB</tt> parameters are wrapped in an {@link SqlLobValue}.
	 * 
	 * @param paramName the parameter name
	 * @param value the value to be converted
	 * @return the converted value or the original object
	 */
	private Object convertIfNecessary(String paramName, Object value) {
		if (value == null) {
			return value;
		}
		Object returnValue = value;
		// Without a service no conversion happens. With one, every convertible value is bound as a
		// String; for example, 42 would be bound as "42" if numbers are convertible.
		if (this.conversionService != null && conversionService.canConvert(value.getClass(), String.class)) {
			returnValue = conversionService.convert(value, String.class);
		}
		// Reached for enums only when the service could not convert them.
		if (returnValue instanceof Enum) {
			return returnValue.toString();
		}
		// The CLOB type may come from an override, an added parameter or the bean; the value is
		// wrapped using the configured lobHandler.
		if (getSqlType(paramName) == Types.CLOB) {
			return new SqlLobValue(returnValue.toString(), lobHandler);
		}
		return returnValue;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * If not registered explicitly, it looks for the named parameter among the JavaBean properties
	 */
	@Override
	public int getSqlType(String paramName) {
		// Precedence: explicit override, then added parameter, then bean property.
		if (parameterToSqlType.containsKey(paramName)) {
			return parameterToSqlType.get(paramName);
		}
		if (additionalParameters.hasValue(paramName)) {
			return additionalParameters.getSqlType(paramName);
		}
		if (beanPropertySource != null) {
			return beanPropertySource.getSqlType(paramName);
		}
		// Returned only when there is no override, no added parameter and no bean.
		return TYPE_UNKNOWN;
	}
}
