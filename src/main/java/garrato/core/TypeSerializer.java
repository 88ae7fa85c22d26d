/*
 * Converts objects to and from bytes in JSON or XML through two shared Jackson mappers, chosen per
 * call by encoding. Any encoding other than XML, including null, uses JSON.
 */
package garrato.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;

public final class TypeSerializer
{
    public enum EncodingType
    {
        JSON, XML
    }

    /**
     * FAIL_ON_EMPTY_BEANS is disabled so that classes without properties, such as VoidHolder,
     * serialize as {} instead of failing.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    private static final ObjectMapper XML_MAPPER = new XmlMapper()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private static ObjectMapper mapper(EncodingType enc)
    {
        return enc == EncodingType.XML ? XML_MAPPER : JSON_MAPPER;
    }

    public static byte[] serialize(Object o, EncodingType enc) throws IOException
    {
        return mapper(enc).writeValueAsBytes(o);
    }

    public static <T> T deserialize(byte[] b, Class<T> type, EncodingType enc) throws IOException
    {
        // An empty body yields null without parsing.
        return b.length == 0 ? null : mapper(enc).readValue(b, type);
    }
}
