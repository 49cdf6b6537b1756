/*
 * Rebuilds configuration items from JCR nodes for the repository service. Each read creates the
 * item through its type's descriptor, records it in the context, then fills the properties found
 * on the node. Child entries are read recursively with one less level of depth, and references are
 * resolved through the context. The map of strings helper is also used by NodeWriter to read what
 * a property held before a write.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Reads a configuration item, and its children down to the given depth, from its JCR node. A node
 * of type deployit:configurationItem holds the item's type in "$configuration.item.type" and one
 * property per property of the item. A property of items holds, in order, "./" and the relative
 * path of each child node, or the id of each referenced item. A referenced item is read without its
 * children, once per context; a reference to an item that is not stored is dropped.
 */
public class NodeReader {

    public static final String NODE_TYPE = "deployit:configurationItem";
    public static final String TYPE_PROPERTY = "$configuration.item.type";
    static final String CHILD_PREFIX = "./";

    private final Session session;
    private final PasswordEncrypter passwordEncrypter;
    /**
     * Items read so far, by id. The map may be shared with other readers and outlives this one.
     */
    private final Map<String, ConfigurationItem> context;

    NodeReader(Session session, PasswordEncrypter passwordEncrypter, Map<String, ConfigurationItem> context) {
        this.session = session;
        this.passwordEncrypter = passwordEncrypter;
        this.context = context;
    }

    public static ConfigurationItem read(Session session, Node node, int depth, WorkDir workDir, PasswordEncrypter passwordEncrypter) throws RepositoryException {
        // Each call gets a new context, so nothing is shared with other reads.
        return new NodeReader(session, passwordEncrypter, new HashMap<>()).read(node, depth);
    }

    ConfigurationItem read(Node node, int depth) throws RepositoryException {
        // The node's stored type picks the descriptor, and the id is rebuilt from the node path.
        ConfigurationItem ci = Type.valueOf(node.getProperty(TYPE_PROPERTY).getString()).getDescriptor()
                .newInstance(JcrPathHelper.getIdFromAbsolutePath(node.getPath()));
        // The item is registered before its properties are read, so a reference that loops back to
        // it finds this object instead of reading the node again without end.
        context.put(ci.getId(), ci);
        for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
            // A property missing from the node keeps whatever value the new instance already had.
            if (node.hasProperty(property.getName())) {
                Object value = value(node, node.getProperty(property.getName()), property, depth);
                // A null result leaves the property untouched, for example a CI property whose
                // only reference was dropped.
                if (value != null) {
                    property.set(ci, value);
                }
            }
        }
        return ci;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object value(Node node, Property jcrProperty, PropertyDescriptor property, int depth) throws RepositoryException {
        switch (property.getKind()) {
            case BOOLEAN:
                return jcrProperty.getBoolean();
            case INTEGER:
                // Values are stored as longs and narrowed to int; a stored value outside the int
                // range wraps.
                return (int) jcrProperty.getLong();
            case STRING:
                // Only password properties go through decryption.
                return property.isPassword() ? passwordEncrypter.ensureDecrypted(jcrProperty.getString()) : jcrProperty.getString();
            case ENUM:
                Class enumClass = property.getPropertyClass();
                // A synthetic enum property has no Java class, so it keeps the stored string.
                return enumClass != null ? Enum.valueOf(enumClass, jcrProperty.getString()) : jcrProperty.getString();
            case DATE:
                return jcrProperty.getDate().getTime();
            case LIST_OF_STRING:
                return strings(jcrProperty);
            case SET_OF_STRING:
                // LinkedHashSet keeps the stored order and drops duplicate strings.
                return new LinkedHashSet<>(strings(jcrProperty));
            case MAP_STRING_STRING:
                List<String> keysAndValues = strings(jcrProperty);
                Map<String, String> map = new LinkedHashMap<>();
                // Entries alternate key and value: ["a", "1", "b", "2"] gives {a=1, b=2}. A
                // trailing key with no value is dropped.
                for (int i = 0; i + 1 < keysAndValues.size(); i += 2) {
                    map.put(keysAndValues.get(i), keysAndValues.get(i + 1));
                }
                return map;
            default:
                List<ConfigurationItem> items = new ArrayList<>();
                for (String value : strings(jcrProperty)) {
                    // A "./" entry is a child node read one level shallower; at depth 0 it becomes
                    // null and is dropped. Any other entry is the id of a referenced item.
                    ConfigurationItem item = value.startsWith(CHILD_PREFIX)
                            ? depth > 0 ? read(node.getNode(value.substring(CHILD_PREFIX.length())), depth - 1) : null
                            : reference(value);
                    if (item != null) {
                        items.add(item);
                    }
                }
                if (property.getKind() == PropertyKind.CI) {
                    // A single CI takes the first item that resolved. If none did it is null, and
                    // the property is left unset.
                    return items.isEmpty() ? null : items.get(0);
                }
                // A set of CIs keeps the stored order.
                return property.getKind() == PropertyKind.SET_OF_CI ? new LinkedHashSet<>(items) : items;
        }
    }

    private ConfigurationItem reference(String id) throws RepositoryException {
        ConfigurationItem item = context.get(id);
        String path = JcrPathHelper.getAbsolutePathFromId(id);
        // A reference already in the context is returned as it is. Otherwise it is read at depth
        // 0, without its children, and an id with no node gives null.
        if (item == null && session.nodeExists(path)) {
            item = read(session.getNode(path), 0);
        }
        return item;
    }

    public static List<String> strings(Property jcrProperty) throws RepositoryException {
        List<String> strings = new ArrayList<>();
        // A single-valued property is read as a one-element list, so callers can treat every
        // property as multi-valued.
        for (Value value : jcrProperty.isMultiple() ? jcrProperty.getValues() : new Value[]{jcrProperty.getValue()}) {
            strings.add(value.getString());
        }
        return strings;
    }
}
