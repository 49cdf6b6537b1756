/*
 * Converts configuration items to Jackson JSON trees and back, driven by each type's property
 * descriptors. Writing walks the properties, encrypts password strings and nests child items.
 * Reading builds items through their descriptors and decrypts password strings. Where a value
 * refers to another item by id, reading records a CiReference instead of setting the value. An
 * instance keeps state across fromJson calls: it accumulates read items and pending references.
 * resolveReferences must be called after reading, and items read earlier on the same instance can
 * satisfy later references.
 */
package com.torrotro.deployit.core.xml;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.CiReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Converts configuration items to and from their JSON form, with password properties
 * encrypted: {"id": ..., "type": "prefix.Name", "$token": ..., one field per property}. A child
 * item (its id under the owner's id, or no id) is nested; any other item is referred to by its id.
 * The items that it reads and their references to other items are kept until the references are
 * resolved.
 */
public class PasswordEncryptingCiConverter {

    /**
     * One mapper shared by every instance; nothing here reconfigures it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * References waiting for resolveReferences. It grows with each read that holds an id
     * reference, and nothing here clears it.
     */
    private final List<CiReference> references = new ArrayList<>();
    /**
     * Items read so far that have an id, keyed by id; a later item with the same id replaces the
     * earlier one.
     */
    private final Map<String, ConfigurationItem> readCIs = new HashMap<>();

    public String toJson(ConfigurationItem ci) {
        return write(ci).toString();
    }

    public String toJson(Collection<? extends ConfigurationItem> cis) {
        ArrayNode array = MAPPER.createArrayNode();
        cis.forEach(ci -> array.add(write(ci)));
        return array.toString();
    }

    /**
     * The cast is unchecked, so a T that does not match the JSON type field fails only where the
     * caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T fromJson(String json) {
        return (T) read(parse(json));
    }

    public List<ConfigurationItem> fromJsonList(String json) {
        List<ConfigurationItem> cis = new ArrayList<>();
        // Meant for a JSON array, where each element is read as one item, in order.
        parse(json).forEach(node -> cis.add(read(node)));
        return cis;
    }

    private static JsonNode parse(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            // getOriginalMessage leaves out the location details that Jackson appends to its
            // messages.
            throw new IllegalArgumentException("Not the JSON form of a configuration item: " + e.getOriginalMessage(), e);
        }
    }

    private ObjectNode write(ConfigurationItem ci) {
        ObjectNode node = MAPPER.createObjectNode();
        // id and type are always written, so an item without an id gets a JSON null id.
        node.put("id", ci.getId());
        node.put("type", ci.getType().toString());
        if (ci.get$token() != null) {
            node.put("$token", ci.get$token());
        }
        for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = property.get(ci);
            // Null properties are left out; reading an absent property keeps whatever default
            // newInstance applied.
            if (value != null) {
                node.set(property.getName(), writeValue(ci, property, value));
            }
        }
        return node;
    }

    private JsonNode writeValue(ConfigurationItem ci, PropertyDescriptor property, Object value) {
        switch (property.getKind()) {
            case CI:
                return writeItem(ci, (ConfigurationItem) value);
            case LIST_OF_CI:
            case SET_OF_CI:
                ArrayNode array = MAPPER.createArrayNode();
                ((Collection<?>) value).forEach(item -> array.add(writeItem(ci, (ConfigurationItem) item)));
                return array;
            case STRING:
                // Only password strings are passed through ensureEncrypted on the way out;
                // readStringProperty applies ensureDecrypted on the way in.
                return TextNode.valueOf(property.isPassword() ? PasswordEncrypter.getInstance().ensureEncrypted((String) value) : (String) value);
            case DATE:
                // Dates go out as epoch milliseconds; on reading, the default branch converts the
                // number back to a Date through valueClass.
                return LongNode.valueOf(((Date) value).getTime());
            default:
                // Booleans, integers, enums, string collections and maps use Jackson's default
                // mapping.
                return MAPPER.valueToTree(value);
        }
    }

    private JsonNode writeItem(ConfigurationItem owner, ConfigurationItem item) {
        // Example: with owner id "Apps/A", an item "Apps/A/B" is nested, while "Apps/AB" and
        // "Apps/C" become plain id strings. The trailing "/" is what separates the first two
        // cases. An item without an id is always nested.
        boolean child = item.getId() == null || owner.getId() != null && item.getId().startsWith(owner.getId() + "/");
        return child ? write(item) : TextNode.valueOf(item.getId());
    }

    private ConfigurationItem read(JsonNode node) {
        // newInstance applies descriptor defaults first, so JSON values overwrite them; a missing
        // id node gives a null id.
        ConfigurationItem ci = Type.valueOf(node.path("type").asText()).getDescriptor().newInstance(node.path("id").textValue());
        ci.set$token(node.path("$token").textValue());
        for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
            JsonNode value = node.get(property.getName());
            // Only a property whose name is absent is skipped; a JSON null still reaches the
            // handling for its kind.
            if (value == null) {
                continue;
            }
            switch (property.getKind()) {
                case CI:
                case LIST_OF_CI:
                case SET_OF_CI:
                    readItems(ci, property, value);
                    break;
                case STRING:
                    // value::textValue serves as the reader, so an overriding readStringProperty
                    // gets null for a non-text node.
                    readStringProperty(ci, property, value::textValue);
                    break;
                default:
                    property.set(ci, MAPPER.convertValue(value, valueClass(property)));
            }
        }
        // Only items with an id can later satisfy references to that id.
        if (ci.getId() != null) {
            readCIs.put(ci.getId(), ci);
        }
        return ci;
    }

    /**
     * Nested items are set at once; where any item is a reference by id, all of them are set when
     * the references are resolved, nested ones from the items read.
     */
    private void readItems(ConfigurationItem ci, PropertyDescriptor property, JsonNode value) {
        List<ConfigurationItem> items = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        boolean allNested = true;
        // A single CI property holds one object or one id rather than an array; wrapping it lets
        // one loop handle all three kinds.
        for (JsonNode item : value.isArray() ? value : List.of(value)) {
            if (item.isObject()) {
                // Nested items are read recursively, so they also land in readCIs and can be found
                // by their id during resolution.
                ConfigurationItem nested = read(item);
                items.add(nested);
                ids.add(nested.getId());
            } else if (!item.isNull()) {
                ids.add(item.asText());
                allNested = false;
            }
        }
        CiReference reference = new CiReference(ci, property, ids);
        if (allNested) {
            // Example: [{"id":"X/a"}, "Y/b"] yields ids ["X/a","Y/b"] and is deferred. Resolution
            // takes X/a from readCIs and reads Y/b from the repository.
            reference.set(items);
        } else {
            references.add(reference);
        }
    }

    /**
     * A property class from the descriptor is used as given; otherwise the kind decides, and any
     * other kind, ENUM included, falls to String.
     */
    private static Class<?> valueClass(PropertyDescriptor property) {
        if (property.getPropertyClass() != null) {
            return property.getPropertyClass();
        }
        switch (property.getKind()) {
            case BOOLEAN:
                return Boolean.class;
            case INTEGER:
                return Integer.class;
            case DATE:
                return Date.class;
            case LIST_OF_STRING:
                return List.class;
            case SET_OF_STRING:
                return Set.class;
            case MAP_STRING_STRING:
                return Map.class;
            default:
                return String.class;
        }
    }

    protected void readStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
        String value = reader.getStringValue();
        propertyDescriptor.set(configurationItem, propertyDescriptor.isPassword() ? PasswordEncrypter.getInstance().ensureDecrypted(value) : value);
    }

    /**
     * Items read in this pass are taken as they are; the others are read from the repository.
     */
    public void resolveReferences(Repository repository) {
        // Each id is looked up in readCIs first, then in the repository. Since references is never
        // cleared here, calling this again resolves every reference once more.
        for (CiReference reference : references) {
            List<ConfigurationItem> resolvedCIs = new ArrayList<>();
            for (String id : reference.getIds()) {
                ConfigurationItem alsoRead = readCIs.get(id);
                resolvedCIs.add(alsoRead != null ? alsoRead : repository.read(id));
            }
            reference.set(resolvedCIs);
        }
    }

    /**
     * Exposes the live list to subclasses, not a copy.
     */
    protected List<CiReference> getReferences() {
        return references;
    }

    /**
     * Exposes the live map to subclasses, not a copy.
     */
    protected Map<String, ConfigurationItem> getReadCIs() {
        return readCIs;
    }
}
