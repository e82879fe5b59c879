/*
 * Knows the filterable fields of one kind of data and builds the SQL condition for a field and
 * operator. The condition refers to the filter's value only as the named parameter :bindId.
 */
package app.tormera.core.util.filters;

public interface SqlFilterProvider {

    GeneratedSql buildSql(String bindId, String fieldName, FilterOperator operator);

}
