/*
 * Reads the JSON columns of name_resolution_responses: the answer addresses (a list of strings)
 * and the victims (a list of NameResolutionVictimReport). Blank or unparseable JSON gives an
 * empty list, so one bad row does not stop a run.
 */
package app.tormera.core.ethernet.spoofing;

import app.tormera.core.rest.resources.taps.reports.tables.nameres.NameResolutionVictimReport;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Objects;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.datatype.joda.JodaModule;

final class NameResolutionJson {

    private static final ObjectMapper OM = JsonMapper.builder().addModule(new JodaModule()).build();

    private NameResolutionJson() {
    }

    static List<String> parseStrings(@Nullable String json) {
        return parse(json, new TypeReference<List<String>>() {});
    }

    static List<NameResolutionVictimReport> parseVictims(@Nullable String json) {
        return parse(json, new TypeReference<List<NameResolutionVictimReport>>() {});
    }

    private static <T> List<T> parse(@Nullable String json, TypeReference<List<T>> type) {
        if (json == null || json.isBlank()) {
            return List.of();
        }

        try {
            List<T> values = OM.readValue(json, type);
            return values == null ? List.of() : values.stream().filter(Objects::nonNull).toList();
        } catch (JacksonException e) {
            return List.of();
        }
    }

}
