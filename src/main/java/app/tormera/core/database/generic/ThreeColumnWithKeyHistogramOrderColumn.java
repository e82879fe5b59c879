/*
 * The column a three-column table histogram with a key column and two value columns is sorted by.
 */
package app.tormera.core.database.generic;

public enum ThreeColumnWithKeyHistogramOrderColumn {

    KEY,
    VALUE1,
    VALUE2

}
