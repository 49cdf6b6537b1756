/*
 * Converts JAX-RS request and response bodies between JSON and configuration items, for bodies
 * typed as a CI or as a collection whose element type is a CI. The runtime first asks isReadable
 * or isWriteable, which both use isCiOrCiCollection, and only then calls readFrom or writeTo. Each
 * call builds its own PasswordEncryptingCiConverter, so the requests share no converter state.
 * Reading also resolves references against the injected repository.
 */
package com.torrotro.xlrelease.serialization;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Reads and writes REST bodies that are CIs, or collections of CIs, in their JSON form. CIs that
 * a body refers to by id are read from the repository.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ConfigurationItemJsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

    /**
     * Used only while reading, to look up the CIs that a JSON body refers to by id.
     */
    private final Repository repository;

    public ConfigurationItemJsonProvider(Repository repository) {
        this.repository = repository;
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return isCiOrCiCollection(type, genericType);
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                           MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws java.io.IOException {
        // The whole body is read into memory and decoded as UTF-8 before any parsing starts.
        String json = new String(entityStream.readAllBytes(), StandardCharsets.UTF_8);
        PasswordEncryptingCiConverter converter = new PasswordEncryptingCiConverter();
        // The declared type picks the parse: a List<Release> parameter goes through fromJsonList,
        // and a single Release goes through fromJson.
        Object read = Collection.class.isAssignableFrom(type) ? converter.fromJsonList(json) : converter.fromJson(json);
        // Called after parsing, on the same converter instance, so it resolves the references of
        // this body against the repository.
        converter.resolveReferences(repository);
        return read;
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return isCiOrCiCollection(type, genericType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void writeTo(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws java.io.IOException {
        PasswordEncryptingCiConverter converter = new PasswordEncryptingCiConverter();
        // Chooses by the runtime value, not by the declared type: any Collection value is written
        // as a JSON list, and anything else is cast to a single CI.
        String json = value instanceof Collection ? converter.toJson((Collection<ConfigurationItem>) value) : converter.toJson((ConfigurationItem) value);
        entityStream.write(json.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isCiOrCiCollection(Class<?> type, Type genericType) {
        if (ConfigurationItem.class.isAssignableFrom(type)) {
            return true;
        }
        // Types that are not collections are refused, and so are raw collections whose element
        // type is unknown.
        if (!Collection.class.isAssignableFrom(type) || !(genericType instanceof ParameterizedType)) {
            return false;
        }
        // Only the first type argument is checked, which for a Collection is its element type.
        Type element = ((ParameterizedType) genericType).getActualTypeArguments()[0];
        // A wildcard is judged by its first upper bound, so List<? extends Release> is accepted
        // while List<?> has the bound Object and is refused.
        if (element instanceof WildcardType) {
            element = ((WildcardType) element).getUpperBounds()[0];
        }
        // Element types that are parameterized or type variables are not Class instances, so they
        // are refused.
        return element instanceof Class && ConfigurationItem.class.isAssignableFrom((Class<?>) element);
    }
}
