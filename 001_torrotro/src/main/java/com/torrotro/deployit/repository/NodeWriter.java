/*
 * Saves configuration items as JCR nodes for the repository service's change sets. Each write
 * resets every property the type's descriptor lists. Item-valued properties go through writeItems,
 * which recurses into write for children and records references by id. Every other value goes
 * through writeValue, which stores it by kind. Nothing here saves the session.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static com.torrotro.deployit.repository.NodeReader.CHILD_PREFIX;
import static com.torrotro.deployit.repository.NodeReader.NODE_TYPE;
import static com.torrotro.deployit.repository.NodeReader.TYPE_PROPERTY;

/**
 * Writes a configuration item to the node at its id's path in the form that NodeReader reads: the
 * node is created, or updated in place. A child item (its id under the item's id, or no id) is
 * written to its own node, at its id's path or, without an id, named after the property (and its
 * index in a collection); the child nodes that a property no longer holds are removed. Nodes that
 * no property names are left as they are.
 */
public class NodeWriter {

    private final Session session;
    private final PasswordEncrypter passwordEncrypter;

    public NodeWriter(Session session, PasswordEncrypter passwordEncrypter) {
        this.session = session;
        this.passwordEncrypter = passwordEncrypter;
    }

    public void write(ConfigurationItem ci) throws RepositoryException {
        // Writing starts at the node path that the item's id maps to.
        write(JcrPathHelper.getAbsolutePathFromId(ci.getId()), ci);
    }

    private void write(String path, ConfigurationItem ci) throws RepositoryException {
        Node node;
        if (session.nodeExists(path)) {
            node = session.getNode(path);
        } else {
            int slash = path.lastIndexOf('/');
            // The parent node must already exist. For "/Applications", slash is 0, so the node is
            // added directly under "/".
            node = session.getNode(slash == 0 ? "/" : path.substring(0, slash)).addNode(path.substring(slash + 1), NODE_TYPE);
        }
        // The type is written on every save, so an update also records a changed type.
        node.setProperty(TYPE_PROPERTY, ci.getType().toString());
        for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
            String name = property.getName();
            Object value = property.get(ci);
            // The old entries are read before the property is removed, so that writeItems can
            // later find child nodes that are no longer listed.
            List<String> oldValues = node.hasProperty(name) ? NodeReader.strings(node.getProperty(name)) : Collections.emptyList();
            if (node.hasProperty(name)) {
                // Removing the property first means a null value leaves no property behind, and a
                // property can switch between single and multiple values.
                node.getProperty(name).remove();
            }
            if (property.getKind() == PropertyKind.CI || property.getKind() == PropertyKind.LIST_OF_CI || property.getKind() == PropertyKind.SET_OF_CI) {
                // Item properties go through writeItems even when null, so their old child nodes
                // are still cleaned up.
                writeItems(node, property, value, oldValues);
            } else if (value != null) {
                writeValue(node, property, value);
            }
        }
    }

    private void writeItems(Node node, PropertyDescriptor property, Object value, List<String> oldValues) throws RepositoryException {
        boolean single = property.getKind() == PropertyKind.CI;
        // Every shape becomes one collection: null is empty, and a single CI is a one-element
        // list.
        Collection<?> items = value == null ? Collections.emptyList() : single ? Collections.singletonList(value) : (Collection<?>) value;
        String ownerId = JcrPathHelper.getIdFromAbsolutePath(node.getPath());
        List<String> values = new ArrayList<>();
        int index = 0;
        for (Object object : items) {
            ConfigurationItem item = (ConfigurationItem) object;
            // With owner "Applications/App", the item "Applications/App/v1" is a child, while
            // "Applications/App2" is not, because the check includes the slash.
            if (item.getId() == null || item.getId().startsWith(ownerId + "/")) {
                // Without an id, a child gets its name from the property: in list "parts" the
                // third item goes to ".../parts2", and a single CI goes to ".../parts".
                String path = item.getId() == null ? node.getPath() + "/" + property.getName() + (single ? "" : index)
                        : JcrPathHelper.getAbsolutePathFromId(item.getId());
                write(path, item);
                // Children are stored as paths relative to the owner, such as "./v1" or
                // "./parts2".
                values.add(CHILD_PREFIX + path.substring(node.getPath().length() + 1));
            } else {
                // Anything that is not a child is stored as its id, and its node is not written
                // here.
                values.add(item.getId());
            }
            // The index counts references too, so an unnamed child's suffix is its position in the
            // whole collection.
            index++;
        }
        for (String oldValue : oldValues) {
            // An old child entry that no longer appears, and whose node still exists, has its
            // subtree removed.
            if (oldValue.startsWith(CHILD_PREFIX) && !values.contains(oldValue) && node.hasNode(oldValue.substring(CHILD_PREFIX.length()))) {
                node.getNode(oldValue.substring(CHILD_PREFIX.length())).remove();
            }
        }
        if (single && !values.isEmpty()) {
            // A single CI writes one string. With no item, no property is written.
            node.setProperty(property.getName(), values.get(0));
        } else if (!single && value != null) {
            // A collection that is not null writes an array, even an empty one; a null collection
            // writes no property.
            node.setProperty(property.getName(), values.toArray(new String[0]));
        }
    }

    private void writeValue(Node node, PropertyDescriptor property, Object value) throws RepositoryException {
        String name = property.getName();
        switch (property.getKind()) {
            case BOOLEAN:
                node.setProperty(name, (Boolean) value);
                break;
            case INTEGER:
                // Any Number is stored as a long.
                node.setProperty(name, ((Number) value).longValue());
                break;
            case DATE:
                // The date goes through a Calendar in the default time zone. NodeReader turns it
                // back into a Date.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime((Date) value);
                node.setProperty(name, calendar);
                break;
            case LIST_OF_STRING:
            case SET_OF_STRING:
                // Each element is stored through String.valueOf, so a null element becomes "null".
                node.setProperty(name, ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new));
                break;
            case MAP_STRING_STRING:
                List<String> keysAndValues = new ArrayList<>();
                ((Map<?, ?>) value).forEach((key, mapValue) -> {
                    keysAndValues.add(String.valueOf(key));
                    keysAndValues.add(String.valueOf(mapValue));
                });
                node.setProperty(name, keysAndValues.toArray(new String[0]));
                break;
            default:
                // STRING and ENUM values end up here. An enum is stored by name(), which is what
                // Enum.valueOf in NodeReader expects.
                String string = value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
                // Only password properties are encrypted.
                node.setProperty(name, property.isPassword() ? passwordEncrypter.ensureEncrypted(string) : string);
        }
    }
}
