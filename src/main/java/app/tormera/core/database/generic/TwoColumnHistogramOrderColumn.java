/*
 * The column a two-column table histogram (key and value) is sorted by.
 */
package app.tormera.core.database.generic;

public enum TwoColumnHistogramOrderColumn {

    KEY,
    VALUE

}
