/*
 * Fills DescriptorRegistry at most once per class loading, unless a boot throws. boot first
 * registers each Java class in TYPES, and register also registers their configuration-item
 * superclasses. It then reads every synthetic.xml visible to the context class loader and
 * registers the type elements in rounds. Each round takes the elements whose supertype is already
 * known. Java types must go first, because synthetic types are resolved against existing
 * descriptors through their extends attribute. The synchronized boot together with the booted flag
 * keeps later calls from registering again.
 */
package com.torrotro.deployit.booter.local;

import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.xlrelease.configuration.TaskAccess;
import com.torrotro.xlrelease.configuration.UserProfile;
import com.torrotro.xlrelease.domain.ActivityLogEntry;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.domain.BaseScriptTask;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.NotificationTask;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.domain.ResolvableScriptTask;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.UserInputTask;
import com.torrotro.xlrelease.domain.calendar.Blackout;
import com.torrotro.xlrelease.domain.calendar.SpecialDay;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.domain.folder.Folder;
import com.torrotro.xlrelease.domain.variables.BooleanVariable;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.IntegerVariable;
import com.torrotro.xlrelease.domain.variables.ListStringVariable;
import com.torrotro.xlrelease.domain.variables.MapStringStringVariable;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.domain.variables.ScriptValueProviderConfiguration;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Boots the type system: the Java types of the platform and the domain, then the synthetic types
 * of every synthetic.xml on the classpath.
 */
public class LocalBooter {

    /**
     * register returns an existing descriptor and registers a superclass before its subclass, so
     * the order of this list does not change the outcome.
     */
    private static final List<Class<?>> TYPES = List.of(
            Directory.class, PlanItem.class, Release.class, Phase.class, Task.class, BaseScriptTask.class, ResolvableScriptTask.class,
            ScriptTask.class, CustomScriptTask.class, PythonScript.class, GateTask.class, GateCondition.class, Dependency.class,
            UserInputTask.class, NotificationTask.class, TaskGroup.class, Comment.class, Attachment.class, Team.class,
            ActivityLogEntry.class, BaseConfiguration.class, Configuration.class, ReleaseTrigger.class, Facet.class, Folder.class,
            SpecialDay.class, Blackout.class, UserProfile.class, TaskAccess.class, Variable.class, StringVariable.class,
            PasswordStringVariable.class, BooleanVariable.class, IntegerVariable.class, ListStringVariable.class,
            MapStringStringVariable.class, GlobalVariables.class, ScriptValueProviderConfiguration.class);

    /**
     * Read and written only inside the synchronized boot. It is set after both steps succeed, so a
     * boot that throws leaves it false and a later call runs again.
     */
    private static boolean booted;

    public static synchronized void boot() {
        if (booted) {
            return;
        }
        TYPES.forEach(DescriptorRegistry::register);
        registerSyntheticTypes();
        booted = true;
    }

    private static void registerSyntheticTypes() {
        List<Element> pending = new ArrayList<>();
        try {
            // Finds every resource of that name on the classpath, one per jar or directory, so
            // several modules can each contribute types.
            Enumeration<URL> resources = Thread.currentThread().getContextClassLoader().getResources("synthetic.xml");
            while (resources.hasMoreElements()) {
                try (InputStream in = resources.nextElement().openStream()) {
                    // Collects type elements at any depth, in document order. Every file is parsed
                    // before anything is registered, so a type may extend one from another file.
                    NodeList types = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("type");
                    for (int i = 0; i < types.getLength(); i++) {
                        pending.add((Element) types.item(i));
                    }
                }
            }
        } catch (Exception e) {
            // A parse or I/O failure in any file stops the boot before any synthetic type is
            // registered.
            throw new IllegalStateException("Cannot read synthetic.xml", e);
        }
        // A type may extend one that is defined after it, so each round registers those whose
        // supertype is known.
        while (!pending.isEmpty()) {
            // Example: a file lists B extends A, then A extends a Java type. In round one B waits
            // and A is registered; in round two B is registered and the loop ends.
            List<Element> waiting = new ArrayList<>();
            for (Element element : pending) {
                if (DescriptorRegistry.exists(Type.valueOf(element.getAttribute("extends")))) {
                    DescriptorRegistry.registerSynthetic(element);
                } else {
                    waiting.add(element);
                }
            }
            // A round that registers nothing means each remaining supertype is unknown or depends
            // on another waiting type; looping again would never end, so this throws and names the
            // first waiting type.
            if (waiting.size() == pending.size()) {
                throw new IllegalStateException("Unknown supertype of synthetic type " + waiting.get(0).getAttribute("type"));
            }
            pending = waiting;
        }
    }
}
