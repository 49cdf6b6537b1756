/*
 * Tests the type system once the local booter has run: looking types up by name and by class, a
 * synthetic type extending the Task domain class with its own properties, and new instances that
 * hold synthetic properties and defaults. Every test depends on the boot in boot(), which runs
 * once for the class.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.xlrelease.domain.Task;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TypeTest {

    /**
     * Runs once before all tests, because every Type lookup below needs the booted registry.
     */
    @BeforeAll
    public static void boot() {
        LocalBooter.boot();
    }

    @Test
    public void aTypeIsTheSameByNameAndByClass() {
        // Looking up by the prefixed name and by the class gives equal types.
        assertEquals(Type.valueOf("xlrelease.Task"), Type.valueOf(Task.class));
        assertEquals(Task.class, Type.valueOf("xlrelease.Task").getDescriptor().getClazz());
        // The type name needs its "xlrelease." prefix; a bare "Task" is rejected.
        assertThrows(IllegalArgumentException.class, () -> Type.valueOf("Task"));
        // The lambda covers both valueOf and getDescriptor, so the exception may come from either
        // step.
        assertThrows(IllegalArgumentException.class, () -> Type.valueOf("xlrelease.Unknown").getDescriptor());
    }

    @Test
    public void aSyntheticTypeExtendsADomainType() {
        Type webhook = Type.valueOf("test.WebhookTask");
        Descriptor descriptor = webhook.getDescriptor();

        // The label and super type come from the synthetic definition, not from a Java class.
        assertEquals("Webhook", descriptor.getLabel());
        assertEquals(Type.valueOf(Task.class), descriptor.getSuperType());
        assertTrue(DescriptorRegistry.getSubtypes(Type.valueOf(Task.class)).contains(webhook));
        // GithubWebhookTask is also listed as a subtype of Task.
        assertTrue(DescriptorRegistry.getSubtypes(Type.valueOf(Task.class)).contains(Type.valueOf("test.GithubWebhookTask")));
        // getSubtypes does not list the type itself.
        assertFalse(DescriptorRegistry.getSubtypes(webhook).contains(webhook));
        assertTrue(webhook.instanceOf(Type.valueOf(Task.class)));

        PropertyDescriptor secret = descriptor.getPropertyDescriptor("secret");
        // A password property, with the category input, while the response property below has the
        // category output.
        assertTrue(secret.isPassword());
        assertEquals("input", secret.getCategory());
        assertEquals("output", descriptor.getPropertyDescriptor("response").getCategory());
        // Properties keep their declared kinds, such as INTEGER for retries.
        assertEquals(PropertyKind.INTEGER, descriptor.getPropertyDescriptor("retries").getKind());
        // The properties of the Java class stay
        assertEquals(PropertyKind.LIST_OF_CI, descriptor.getPropertyDescriptor("comments").getKind());
    }

    @Test
    public void anInstanceOfASyntheticTypeHoldsItsPropertiesAndDefaults() {
        // newInstance is given the full id, so the task gets that id path on creation.
        Task task = Type.valueOf("test.GithubWebhookTask").getDescriptor().newInstance("Applications/Release1/Phase1/Task1");

        assertInstanceOf(Task.class, task);
        assertEquals(Type.valueOf("test.GithubWebhookTask"), task.getType());
        // retries is 3 without ever being set, so it comes from the type's default.
        assertEquals(3, (int) task.getProperty("retries"));
        task.setProperty("url", "http://localhost/hook");
        task.setProperty("title", "Call hook");
        // url is not a field of the Task class, so it ends up among the synthetic properties,
        // while setProperty on title reaches the Java field shown by getTitle.
        assertEquals("http://localhost/hook", task.getSyntheticProperties().get("url"));
        assertEquals("Call hook", task.getTitle());
        assertTrue(task.hasProperty("secret"));
        // A property name the type does not define is rejected instead of being added.
        assertThrows(IllegalArgumentException.class, () -> task.setProperty("unknown", "x"));
    }
}
