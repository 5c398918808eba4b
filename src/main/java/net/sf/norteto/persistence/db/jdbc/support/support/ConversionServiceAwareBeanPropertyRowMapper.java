package net.sf.norteto.persistence.db.jdbc.support.support;

import java.beans.PropertyDescriptor;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.NotWritablePropertyException;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.TypeMismatchException;
import org.springframework.core.convert.ConversionService;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.jdbc.core.simple.ParameterizedBeanPropertyRowMapper;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * <p>
 * Enhanced implementation of the ParameterizedRowMapper interface that maps a result set row to a new instance of the specified target class. In
 * addition to the standard mapping, columns following this pattern are mapped to properties of nested beans:</p>
 * <pre>
 * <tt>name_firstName</tt>
 * <tt>country_isoCode</tt>
 * </pre>
 * <p>
 * The specific column property names do require JavaBeans-standard getter and setter methods for the target properties. Type conversion uses
 * the {@link org.springframework.core.convert.ConversionService} passed to the constructor.</p>
 * 
 * <p>
 * The bean wrappers of nested property types are cached by type, so that their property descriptors are not resolved again for every row.</p>
 * 
 * @param <T> the target type
 */
public class ConversionServiceAwareBeanPropertyRowMapper<T> extends ParameterizedBeanPropertyRowMapper<T> {

	/**
	 * Keyed by property type, so a type reached through several column paths shares one wrapper.
	 * It is concurrent because one mapper may serve several threads.
	 */
	private Map<Class<?>, BeanWrapper> beanWrapperCache;
	private ConversionService conversionService;

	/**
	 * Mandatory constructor with mapped class and conversion service
	 * 
	 * @param mappedClass the mapped class
	 * @param conversionService the conversion service used by the bean wrappers
	 */
	public ConversionServiceAwareBeanPropertyRowMapper(Class<T> mappedClass, ConversionService conversionService) {
		this.conversionService = conversionService;
		this.beanWrapperCache = new ConcurrentHashMap<Class<?>, BeanWrapper>();
		setMappedClass(mappedClass);
	}

	/**
	 * The mapRow method is based on the superclass implementation plus mapping of columns which use the xx_yy style field name convention. 
	 */
	@Override
	public T mapRow(ResultSet rs, int rowNumber) throws SQLException {
		// The superclass maps plain columns first. This method then adds the nested columns to
		// that same object.
		T rootObject = super.mapRow(rs, rowNumber);
		BeanWrapper bw = PropertyAccessorFactory.forBeanPropertyAccess(rootObject);
		// Intermediate nested beans that are still null get created when a nested path is set.
		bw.setAutoGrowNestedPaths(true);
		// The conversion service must be on the wrapper before any value is set.
		initBeanWrapper(bw);
		ResultSetMetaData rsmd = rs.getMetaData();
		int columnCount = rsmd.getColumnCount();
		for (int index = 1; index <= columnCount; index++) {
			// Uses the column label when present, so SQL aliases control the mapping.
			String column = JdbcUtils.lookupColumnName(rsmd, index);
			// Only columns whose prefix names a writable root property, and which name no root property
			// themselves, count as nested; all others are left to the superclass.
			if (isSubPropertyExpression(bw, column)) {
				setSubPropertyValue(rs, bw, index, column);
			}
		}
		return rootObject;
	}

	/**
	 * Set the value of a sub-bean's property stored in a result-set column by following a xx_yy convention in field names. Type conversion is handled by
	 * the BeanWrapper (BeanWrapper.setPropertyValue). A type mismatch is ignored for null values. A column whose path names no property is
	 * left to the superclass.
	 * 
	 * @param rs result set
	 * @param bw the root bean wrapper
	 * @param index current column index (JDBC is 1-based)
	 * @param column column name
	 * @throws SQLException on JDBC exception
	 */
	private void setSubPropertyValue(ResultSet rs, BeanWrapper bw, int index, String column) throws SQLException {
		// Lower case matches the case-insensitive name lookup. For example, "NAME_FIRSTNAME"
		// becomes "name.firstName" when those properties exist.
		String propertyPath = makeSanePropertyPath(bw, column.toLowerCase());
		if (propertyPath == null) {
			return;
		}
		PropertyDescriptor pd = bw.getPropertyDescriptor(propertyPath);
		try {
			Object value = getColumnValue(rs, index, pd);
			try {
				bw.setPropertyValue(propertyPath, value);
			} catch (TypeMismatchException e) {
				// Null into a primitive property raises a type mismatch. It is skipped so the
				// property keeps its default, while non-null mismatches still propagate.
				if (value != null) {
					throw e;
				}
			}
		} catch (NotWritablePropertyException ex) {
			throw new DataRetrievalFailureException("Unable to map column " + column + " to property " + pd.getName(), ex);
		}
	}

	/**
	 * verify that the parent property name is actually a JavaBean-style property with getter and setter methods
	 * 
	 * @param bw the root bean wrapper
	 * @param column the RDBMS column name to analyse
	 * @return whether the column is in form name_propertyName with name being a valid property name, and names no root property such as
	 *         <tt>name_suffix</tt> for <tt>nameSuffix</tt>
	 */
	private boolean isSubPropertyExpression(BeanWrapper bw, String column) {
		int idx = column.indexOf('_');
		// Only the first underscore is checked here. An underscore at the start or end does not
		// count, so "_id" and "name_" are rejected.
		if (idx < 1 || idx == (column.length() - 1)) {
			return false;
		}
		String propertyName = makeSaneProperty(bw, column.substring(0, idx).toLowerCase());
		return bw.isWritableProperty(propertyName) && !bw.isWritableProperty(makeSaneProperty(bw, column.replace("_", "").toLowerCase()));
	}

	/**
	 * Convert a field name generated by decoding component1_component2_fieldName into the actual property path on the JavaBean (component1.component2.fieldName)
	 * 
	 * @param bw the base bean wrapper
	 * @param propertyPath field name with "_" char instead of "." char
	 * @return normalised property path, or null when a component is no property of its parent type
	 */
	private String makeSanePropertyPath(BeanWrapper bw, String propertyPath) {
		StringBuffer sanePath = new StringBuffer();
		boolean first = true;
		BeanWrapper currentBeanWrapper = bw;
		int componentIdx = 0;
		// Every underscore adds a nesting level: "a_b_c" becomes "a.b.c".
		String[] pathComponents = propertyPath.split("_");
		for (String pathComponent : pathComponents) {
			String saneComponent = makeSaneProperty(currentBeanWrapper, pathComponent);
			if (currentBeanWrapper.getPropertyType(saneComponent) == null) {
				return null;
			}
			// The last component is the leaf property, so wrappers are only needed for the
			// components before it.
			if (componentIdx < (pathComponents.length - 1)) {
				currentBeanWrapper = getBeanWrapper(currentBeanWrapper, saneComponent);
			}
			if (!first) {
				sanePath.append(".");
			}
			sanePath.append(saneComponent);
			first = false;
			componentIdx++;
		}
		return sanePath.toString();
	}

	/**
	 * Find inner bean component from bean property path
	 * 
	 * @param currentBeanWrapper bean wrapper for parent element
	 * @param saneComponent property path of inner component
	 * @return wrapper for inner element
	 */
	private BeanWrapper getBeanWrapper(BeanWrapper currentBeanWrapper, String saneComponent) {
		Class<?> componentType = currentBeanWrapper.getPropertyType(saneComponent);
		if (!beanWrapperCache.containsKey(componentType)) {
			// These wrappers are only used to look up property names and types, never to set
			// values, so one per type can be reused.
			beanWrapperCache.put(componentType, new BeanWrapperImpl(componentType));
		}
		return beanWrapperCache.get(componentType);
	}

	/**
	 * Convert a field name generated by decoding component1_component2_fieldName into the actual property name on the JavaBean
	 * 
	 * @param bw base bean wrapper
	 * @param propertyName the field name normalised to lower case
	 * @return actual bean property name
	 */
	private String makeSaneProperty(BeanWrapper bw, String propertyName) {
		// Case-insensitive linear scan; the first match wins.
		for (PropertyDescriptor pd : bw.getPropertyDescriptors()) {
			if (pd.getName().toLowerCase().equals(propertyName)) {
				return pd.getName();
			}
		}
		// With no match, the lower-cased input comes back unchanged and the callers then reject it.
		return propertyName;
	}

	/**
	 * Register the conversion service with the bean wrapper
	 */
	@Override
	protected void initBeanWrapper(BeanWrapper bw) {
		// The superclass calls this for its own wrapper too, so both mapping passes use the same
		// service.
		bw.setConversionService(conversionService);
	}
}
