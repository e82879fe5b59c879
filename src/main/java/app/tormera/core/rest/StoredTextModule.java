/*
 * Jackson module for request bodies whose text ends up in PostgreSQL, which can't store NUL
 * characters in text: every JSON string is read without its NUL characters. withoutNul does the
 * same for text that arrives outside a body, such as query parameters.
 */
package app.tormera.core.rest;

import jakarta.annotation.Nullable;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.jdk.StringDeserializer;
import tools.jackson.databind.module.SimpleModule;

public class StoredTextModule extends SimpleModule {

    public StoredTextModule() {
        super("StoredTextModule");
        addDeserializer(String.class, new StringDeserializer() {
            @Override
            public String deserialize(final JsonParser p, final DeserializationContext ctxt) throws JacksonException {
                return withoutNul(super.deserialize(p, ctxt));
            }
        });
    }

    // Null stays null; "a\u0000b" becomes "ab".
    public static String withoutNul(@Nullable final String text) {
        return text == null ? null : text.replace("\u0000", "");
    }

}
