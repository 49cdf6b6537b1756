/*
 * Walks a configuration item's properties through its type descriptor and decrypts password values
 * in place, descending into nested items and into collections of items.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.util.Collection;

public class EncryptionHelper {

    /**
     * Decrypts in place the password values of the item and of its children.
     */
    public static void decrypt(ConfigurationItem item) {
        if (item == null) {
            return;
        }
        for (PropertyDescriptor property : item.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = property.get(item);
            // Only String values of password properties are decrypted; a nested item, or an item
            // inside a collection, is visited recursively, and values of other kinds are left as
            // they are.
            if (property.isPassword() && value instanceof String) {
                property.set(item, PasswordEncrypter.getInstance().ensureDecrypted((String) value));
            } else if (value instanceof ConfigurationItem) {
                decrypt((ConfigurationItem) value);
            } else if (value instanceof Collection) {
                ((Collection<?>) value).stream().filter(ConfigurationItem.class::isInstance).forEach(child -> decrypt((ConfigurationItem) child));
            }
        }
    }
}
