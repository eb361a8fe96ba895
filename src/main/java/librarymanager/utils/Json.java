package librarymanager.utils;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.File;
import java.io.IOException;

/**
 * Reads JSON as Tag.js config and vendor.json hold it: field names may be
 * unquoted, and strings may hold raw control characters.
 */
public class Json {

    private static final ObjectMapper mapper = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES, JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS)
            .build();

    public static JsonNode parse(String json) throws IOException {
        return mapper.readTree(json);
    }

    public static JsonNode parse(File file) throws IOException {
        return mapper.readTree(file);
    }
}
