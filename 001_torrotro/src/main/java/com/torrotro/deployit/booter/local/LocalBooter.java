package com.torrotro.deployit.booter.local;

import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.xlrelease.domain.ActivityLogEntry;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.Team;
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

    private static final List<Class<?>> TYPES = List.of(
            Directory.class, Release.class, Phase.class, Task.class, Comment.class, Team.class, ActivityLogEntry.class);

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
            Enumeration<URL> resources = Thread.currentThread().getContextClassLoader().getResources("synthetic.xml");
            while (resources.hasMoreElements()) {
                try (InputStream in = resources.nextElement().openStream()) {
                    NodeList types = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("type");
                    for (int i = 0; i < types.getLength(); i++) {
                        pending.add((Element) types.item(i));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read synthetic.xml", e);
        }
        // A type may extend one that is defined after it, so each round registers those whose
        // supertype is known.
        while (!pending.isEmpty()) {
            List<Element> waiting = new ArrayList<>();
            for (Element element : pending) {
                if (DescriptorRegistry.exists(Type.valueOf(element.getAttribute("extends")))) {
                    DescriptorRegistry.registerSynthetic(element);
                } else {
                    waiting.add(element);
                }
            }
            if (waiting.size() == pending.size()) {
                throw new IllegalStateException("Unknown supertype of synthetic type " + waiting.get(0).getAttribute("type"));
            }
            pending = waiting;
        }
    }
}
