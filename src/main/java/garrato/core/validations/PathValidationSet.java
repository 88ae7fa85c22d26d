/*
 * Checks JSON fields against regular expressions, compiled once from a pointer-to-pattern map.
 * Fields are tested in the map's insertion order, and the first failure is reported.
 */
package garrato.core.validations;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class PathValidationSet
{
    private final Map<JsonPointer, Pattern> validations = new LinkedHashMap<JsonPointer, Pattern>();

    public PathValidationSet(Map<String, String> validations)
    {
        for (Map.Entry<String, String> e : validations.entrySet())
            this.validations.put(JsonPointer.compile(e.getKey()), Pattern.compile(e.getValue()));
    }

    public String validate(JsonNode root)
    {
        for (Map.Entry<JsonPointer, Pattern> e : validations.entrySet())
        {
            JsonNode node = root.at(e.getKey());
            // A missing field fails, and the whole text must match; with [a-z]+ at /text, the
            // value B0B returns Invalid /text. A null result means every check passed.
            if (node.isMissingNode() || !e.getValue().matcher(node.asText()).matches())
                return "Invalid " + e.getKey();
        }
        return null;
    }
}
