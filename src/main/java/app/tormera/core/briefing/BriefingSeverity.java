/*
 * How urgent an attention item of a briefing is, most urgent first.
 */
package app.tormera.core.briefing;

public enum BriefingSeverity {
    ALERT,
    NOTICE,
    INFO
}
