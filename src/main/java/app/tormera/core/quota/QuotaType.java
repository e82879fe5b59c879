/*
 * The things of a tenant whose number a quota can limit.
 */
package app.tormera.core.quota;

public enum QuotaType {
    LOCATIONS
}
