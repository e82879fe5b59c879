/*
 * The column a three-column table histogram is sorted by, counted from the left.
 */
package app.tormera.core.database.generic;

public enum ThreeColumnHistogramOrderColumn {

    VALUE1,
    VALUE2,
    VALUE3

}
