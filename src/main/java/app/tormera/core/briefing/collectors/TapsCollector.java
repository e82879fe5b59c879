/*
 * The taps section of a briefing. Dot11Collector.checks() is handed it but reads nothing from it.
 */
package app.tormera.core.briefing.collectors;

public class TapsCollector {
}
