/*
 * Sort direction of a list or histogram. The constant names are the SQL keywords, so queries can
 * define them straight into ORDER BY.
 */
package app.tormera.core.database;

public enum OrderDirection {

    ASC,
    DESC

}
