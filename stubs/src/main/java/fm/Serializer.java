// Stand-in for the maker's base library (fm.*): JSON helpers, with the parsing handed to jackson.
package fm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Objects are read member by member: the callback gets each member's name and its value as JSON
 * text (a nested object as its whole text), and writes its members as JSON text into a map.
 */
public class Serializer
{
    private static final ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    /** Parses JSON text; a null reference or empty text reads as JSON null. */
    private static JsonNode read(String json) throws JsonProcessingException
    {
        JsonNode node = (json == null) ? null : mapper.readTree(json);
        return (node == null || node.isMissingNode()) ? NullNode.getInstance() : node;
    }

    /** Like read, but bad text also reads as JSON null. */
    private static JsonNode tryRead(String json)
    {
        try
        {
            return read(json);
        }
        catch (JsonProcessingException ex)
        {
            return NullNode.getInstance();
        }
    }

    /** Null unless the node is an object. */
    private static <T> T fill(JsonNode node, EmptyFunction<T> creator, DeserializeCallback<T> callback)
    {
        if (!node.isObject())
        {
            return null;
        }
        T instance = creator.invoke();
        for (Map.Entry<String, JsonNode> member : node.properties())
        {
            callback.invoke(instance, member.getKey(), member.getValue().toString());
        }
        return instance;
    }

    public static <T> T deserializeObject(String json, EmptyFunction<T> creator, DeserializeCallback<T> callback) throws JsonProcessingException
    {
        return fill(read(json), creator, callback);
    }

    public static <T> T deserializeObjectFast(String json, EmptyFunction<T> creator, DeserializeCallback<T> callback) throws JsonProcessingException
    {
        return deserializeObject(json, creator, callback);
    }

    /** Null unless the JSON is an array; an element that is not an object reads as null. */
    public static <T> ArrayList<T> deserializeObjectArray(String json, EmptyFunction<T> creator, DeserializeCallback<T> callback) throws JsonProcessingException
    {
        JsonNode node = read(json);
        if (!node.isArray())
        {
            return null;
        }
        ArrayList<T> result = new ArrayList<T>();
        for (JsonNode element : node)
        {
            result.add(fill(element, creator, callback));
        }
        return result;
    }

    public static <T> String serializeObject(T value, SerializeCallback<T> callback)
    {
        if (value == null)
        {
            return "null";
        }
        LinkedHashMap<String, String> members = new LinkedHashMap<String, String>();
        callback.invoke(value, members);
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> member : members.entrySet())
        {
            json.append(json.length() > 1 ? "," : "").append(serializeString(member.getKey())).append(':');
            json.append(member.getValue() == null ? "null" : member.getValue());
        }
        return json.append('}').toString();
    }

    public static <T> String serializeObjectFast(T value, SerializeCallback<T> callback)
    {
        return serializeObject(value, callback);
    }

    public static <T> String serializeObjectArray(T[] values, SerializeCallback<T> callback)
    {
        if (values == null)
        {
            return "null";
        }
        StringBuilder json = new StringBuilder("[");
        for (T value : values)
        {
            json.append(json.length() > 1 ? "," : "").append(serializeObject(value, callback));
        }
        return json.append(']').toString();
    }

    /** Empty for JSON null, bad text or a value that is not an int. */
    public static NullableInteger deserializeInteger(String valueJson)
    {
        JsonNode node = tryRead(valueJson);
        return (node.isIntegralNumber() && node.canConvertToInt()) ? new NullableInteger(node.intValue()) : new NullableInteger();
    }

    /** Empty for JSON null, bad text or a value that is not a long. */
    public static NullableLong deserializeLong(String valueJson)
    {
        JsonNode node = tryRead(valueJson);
        return (node.isIntegralNumber() && node.canConvertToLong()) ? new NullableLong(node.longValue()) : new NullableLong();
    }

    /** Empty for JSON null, bad text or a value that is not a boolean. */
    public static NullableBoolean deserializeBoolean(String valueJson)
    {
        JsonNode node = tryRead(valueJson);
        return node.isBoolean() ? new NullableBoolean(node.booleanValue()) : new NullableBoolean();
    }

    /** The unescaped text; null for JSON null or a value that is not a string. */
    public static String deserializeString(String valueJson) throws JsonProcessingException
    {
        return read(valueJson).textValue();
    }

    public static String serializeInteger(NullableInteger value)
    {
        return value.getHasValue() ? Integer.toString(value.getValue()) : "null";
    }

    public static String serializeLong(NullableLong value)
    {
        return value.getHasValue() ? Long.toString(value.getValue()) : "null";
    }

    public static String serializeBoolean(NullableBoolean value)
    {
        return value.getHasValue() ? Boolean.toString(value.getValue()) : "null";
    }

    /** A quoted, escaped JSON string, or null. */
    public static String serializeString(String value)
    {
        return (value == null) ? "null" : TextNode.valueOf(value).toString();
    }
}
