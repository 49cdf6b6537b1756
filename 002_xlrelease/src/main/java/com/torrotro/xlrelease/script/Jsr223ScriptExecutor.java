/*
 * Runs script text through a JSR 223 ScriptEngine, either unrestricted or under a sandbox built
 * from Java security permissions. Every public evaluation call ends in the three-argument
 * evalScript. When its flag is true, that call builds a fresh AccessControlContext from a fixed
 * baseline of permissions plus those from the ScriptPermissionsProvider, and passes it to the
 * abstract evalScriptPrivileged; doPrivileged is the helper that runs the eval under such a
 * context. The restricted engine is used only when a context is present, the sandbox is enabled in
 * configuration and a SecurityManager is installed; in every other case the unrestricted engine
 * runs. Utility scripts loaded from the classpath skip doPrivileged entirely and only use the flag
 * to pick an engine.
 */
package com.torrotro.xlrelease.script;

import com.google.common.io.Resources;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.script.security.ScriptCodeSource;
import com.torrotro.xlrelease.script.security.ScriptPermissions;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.net.NetPermission;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.security.SecurityPermission;
import java.security.UnresolvedPermission;
import java.util.Enumeration;
import java.util.PropertyPermission;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.security.auth.AuthPermission;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Jsr223ScriptExecutor implements ScriptExecutor {

    /**
     * Built from getClass(), so messages are logged under the concrete subclass's name rather than
     * this abstract class.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Both engines are created once in the constructor and shared by every evaluation; getEngine
     * decides per call which of the two runs the script.
     */
    protected ScriptEngine unrestrictedEngine;
    protected ScriptEngine restrictedEngine;
    protected ScriptPermissionsProvider scriptPermissionsProvider;
    protected XlrConfig xlrConfig;

    public Jsr223ScriptExecutor(Jsr223EngineFactory engineFactory, ScriptPermissionsProvider scriptPermissionsProvider, XlrConfig xlrConfig) {
        // Both engines are requested up front, even when the sandbox is disabled in configuration,
        // so the factory must be able to supply each of them.
        unrestrictedEngine = engineFactory.getScriptEngine(false);
        restrictedEngine = engineFactory.getScriptEngine(true);
        this.scriptPermissionsProvider = scriptPermissionsProvider;
        this.xlrConfig = xlrConfig;
    }

    @Override
    public Object evalScript(String script, ScriptContext scriptContext) throws Exception {
        // Defaults the flag to true, so callers that omit it get the sandboxed path whenever
        // isRestricted allows it.
        return evalScript(script, scriptContext, true);
    }

    @Override
    public Object evalScriptWithApi(String script, ScriptContext scriptContext, boolean checkPolicyPermissions) throws Exception {
        // Behaves exactly like the three-argument evalScript; the name adds no extra handling
        // here.
        return evalScript(script, scriptContext, checkPolicyPermissions);
    }

    @Override
    public Object evalScript(String script, ScriptContext scriptContext, boolean checkPolicyPermissions) throws Exception {
        // The context is rebuilt on every call, so permissions returned by the provider are read
        // afresh for each script. A false flag passes null, and doPrivileged reads that null as
        // the signal to use the unrestricted engine.
        return evalScriptPrivileged(script, scriptContext, checkPolicyPermissions ? this.getAccessControlContext() : null);
    }

    /**
     * Evaluates and executes the script in the provided privilege context
     *
     * @param script               the script to execute
     * @param scriptContext        the script context to execute in
     * @param accessControlContext priviledge context to execute the script in. If null, default policy permissions will apply
     * @return the output of the script
     * @throws Exception if an error occur during script execution
     */
    protected abstract Object evalScriptPrivileged(String script, ScriptContext scriptContext, AccessControlContext accessControlContext) throws Exception;

    protected Object doPrivileged(String script, ScriptContext scriptContext, AccessControlContext accessControlContext) throws Exception {
        try {
            // The engine follows from whether a context was given. A non-null context calls
            // getEngine(true), which can still return the unrestricted engine if the sandbox is
            // switched off or no SecurityManager is installed. A null context always yields the
            // unrestricted engine.
            ScriptEngine engine = this.getEngine(accessControlContext != null);
            // With a non-null context, the action runs with only the permissions that both the
            // calling code's domain and the context's single domain grant. With null, only the
            // caller's own domain limits it.
            return AccessController.doPrivileged((PrivilegedExceptionAction<Object>) () -> engine.eval(script.intern(), scriptContext), accessControlContext);
        } catch (PrivilegedActionException exceptionWrapper) {
            logger.debug("PrivilegedActionException: ", exceptionWrapper);
            // doPrivileged wraps only checked exceptions such as ScriptException; those are
            // unwrapped here so callers see the script's own exception. Runtime exceptions from
            // eval are not wrapped and propagate directly.
            throw exceptionWrapper.getException();
        }
    }

    /**
     * Load a script from the classpath and evaluate it in the specified script context
     */
    protected void loadAndEval(String resourcePath, ScriptContext scriptContext, boolean checkPolicyPermissions) {
        // A missing or unreadable resource fails in loadScript before any evaluation, so nothing
        // is evaluated in that case.
        String script = loadScript(resourcePath);
        evalUtilityScript(script, scriptContext, checkPolicyPermissions);
    }

    /**
     * Evaluate the provided script in the given context
     */
    protected void evalUtilityScript(String script, ScriptContext scriptContext, boolean checkPolicyPermissions) {
        try {
            // Calls eval directly rather than through doPrivileged, so the flag only selects the
            // engine and no AccessControlContext is applied.
            this.getEngine(checkPolicyPermissions).eval(script, scriptContext);
        } catch (ScriptException e) {
            // A ScriptException is logged together with the whole script text and then swallowed,
            // so the caller continues with a context the script may have only partly populated.
            // Runtime exceptions are not caught here.
            logger.warn("Unable to evaluate utility script '{}'", script, e);
        }
    }

    private String loadScript(String resourcePath) {
        try {
            // Guava's getResource throws IllegalArgumentException when the path is not on the
            // classpath; that exception is not caught here and propagates unchanged.
            URL resourceUrl = Resources.getResource(resourcePath);
            return Resources.toString(resourceUrl, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Only read failures reach this handler; they are rethrown unchecked, with the
            // resource path in the message.
            throw new IllegalStateException(String.format("Unable to load %s", resourcePath), e);
        }
    }

    /**
     * Create the protection domain that will be used to evaluate the script execution.
     * It grants the minimal permissions defined by
     * {@link Jsr223ScriptExecutor#extendsMinimalPermissionsWith(PermissionCollection)},
     * extended with the permissions given by the script permissions provider.
     */
    protected AccessControlContext getAccessControlContext() {
        // The provider is queried on each call. Its collection is merged into a new baseline
        // rather than modified, and a null result yields the baseline alone.
        ProtectionDomain domain = new ProtectionDomain(new ScriptCodeSource(), extendsMinimalPermissionsWith(scriptPermissionsProvider.getScriptPermissions()));
        // The context holds this single domain, so the permissions granted by that domain are the
        // sandbox for the script.
        return new AccessControlContext(new ProtectionDomain[]{domain});
    }

    private Permissions extendsMinimalPermissionsWith(PermissionCollection permissions) {
        // A new collection is created on each call, so provider permissions added below never
        // accumulate across calls.
        final Permissions minimalPermissions = new Permissions();
        minimalPermissions.add(new PropertyPermission("user.dir", "read"));
        minimalPermissions.add(new PropertyPermission("line.separator", "read"));
        minimalPermissions.add(new PropertyPermission("file.encoding", "read"));
        minimalPermissions.add(new RuntimePermission("createClassLoader"));
        minimalPermissions.add(new RuntimePermission("getProtectionDomain"));
        minimalPermissions.add(new RuntimePermission("getClassLoader"));
        minimalPermissions.add(new SecurityPermission("insertProvider.BC"));
        minimalPermissions.add(new RuntimePermission("accessClassInPackage.sun.util.calendar"));

        // Each helper adds to the same collection. The result is a union of everything added, so
        // the order of these calls does not change which permission checks pass.
        addSandboxPermissions(minimalPermissions);
        addInternalAccessPermissions(minimalPermissions);
        addJythonLibrariesReadPermission(minimalPermissions);
        addJsonSmartLibraryPermissions(minimalPermissions);
        addOvertherePermissions(minimalPermissions);
        addWorkDirPermissions(minimalPermissions);
        addJavaHomeSecurityLibPermissions(minimalPermissions);

        if (permissions != null) {
            Enumeration<Permission> permissionEnumeration = permissions.elements();
            while (permissionEnumeration.hasMoreElements()) {
                // Each provider permission goes through resolvePermissionIfNecessary first, so an
                // unresolved permission of the custom RuntimePermission type is stored as a real
                // instance rather than a placeholder.
                Permission permission = resolvePermissionIfNecessary(permissionEnumeration.nextElement());
                minimalPermissions.add(permission);
            }
        }
        return minimalPermissions;
    }

    /**
     * List of packages and classes scripts are allowed to access in the sandbox
     */
    private void addSandboxPermissions(Permissions minimalPermissions) {
        // Most names below appear twice, once as the bare name and once with a .* suffix; both
        // forms are passed as separate entries to ScriptPermissions.grantedClassAccess.
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.api"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.api.*"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.domain"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.domain.*"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.dsl"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.dsl.*"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.deployit.plugin.api"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.deployit.plugin.api.*"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.risk.api"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.risk.api.*"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.risk.domain"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.risk.domain.*"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.risk.configuration"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.risk.configuration.*"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.repository.PhaseVersion"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.views.ImportResult"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.plugins.dashboard.domain"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.plugins.dashboard.domain.*"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("javax.ws.*"));

        // java.lang is granted as a package name plus a list of single classes, not as a
        // java.lang.* entry like java.util or java.time below; a further java.lang class therefore
        // needs its own line here.
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.ArithmeticException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.ArrayIndexOutOfBoundsException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Boolean"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Byte"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Character"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.CharSequence"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Cloneable"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Comparable"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Double"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Enum"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Error"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Exception"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Float"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.FunctionalInterface"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.IllegalAccessException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.IllegalArgumentException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.IllegalStateException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.IndexOutOfBoundsException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Integer"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.InterruptedException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Iterable"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Long"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Math"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.NullPointerException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Number"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.NumberFormatException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Object"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Runnable"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.RuntimeException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Short"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.String"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.StringBuffer"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.StringBuilder"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.SecurityException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.System"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Throwable"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Void"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.text"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.text.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.time"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.time.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.net"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.net.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.math"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.math.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.util"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.util.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.sql"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.sql.*"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.ref"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.ref.*"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("groovy.lang.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("org.codehaus.groovy.*"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("scala.*"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("org.slf4j.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("ch.qos.logback.*"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("default.*"));

        // used for plugin
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.plugin"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.plugin.webhook"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.plugin.webhook.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.xhaus"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.xhaus.jyson"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.xhaus.jyson.*"));
    }

    private void addInternalAccessPermissions(Permissions minimalPermissions) {
        minimalPermissions.add(new AuthPermission("modifyPrincipals"));
        minimalPermissions.add(new AuthPermission("modifyPublicCredentials"));
        minimalPermissions.add(new RuntimePermission("accessDeclaredMembers"));
        minimalPermissions.add(new RuntimePermission("accessUserInformation"));
        minimalPermissions.add(new RuntimePermission("accessClassInPackage.sun.security.util"));
        minimalPermissions.add(new RuntimePermission("accessClassInPackage.sun.security.x509"));
        minimalPermissions.add(new RuntimePermission("accessClassInPackage.sun.reflect"));
    }

    private void addOvertherePermissions(Permissions minimalPermissions) {
        minimalPermissions.add(new NetPermission("specifyStreamHandler"));
        minimalPermissions.add(new PropertyPermission("jcifs.properties", "read"));
    }

    /**
     * Grants read access to the Jython jars on the classpath and to the OS name and architecture properties
     */
    private void addJythonLibrariesReadPermission(Permissions permissions) {
        // For example, with the classpath "a.jar:lib/jython-standalone-2.7.jar", read access is
        // granted on "lib/jython-standalone-2.7.jar".
        addReadPermissionOnJar("jython-standalone", permissions);
        permissions.add(new PropertyPermission("os.name", "read"));
        permissions.add(new PropertyPermission("os.arch", "read"));
    }

    /**
     * Grants read access to the json-smart jars on the classpath and to the JSON_SMART_SIMPLE property
     */
    private void addJsonSmartLibraryPermissions(Permissions permissions) {
        addReadPermissionOnJar("json-smart", permissions);
        permissions.add(new PropertyPermission("JSON_SMART_SIMPLE", "read"));
    }

    /**
     * Allows deleting files below the configured work directory
     */
    private void addWorkDirPermissions(Permissions permissions) {
        // Example: with user.dir "/opt/app" and a workDir of "work", the granted path is
        // "/opt/app/work/-".
        String userDir = System.getProperty("user.dir");
        String workdirPath = Paths.get(userDir, xlrConfig.repository().workDir()).toString();
        // The trailing "-" makes FilePermission cover every file and subdirectory below the path,
        // recursively. Only the delete action is granted here.
        permissions.add(new FilePermission(
                workdirPath + File.separator + "-",
                "delete"));
    }

    /**
     * Add read access to all files in java.home/lib/security directory
     */
    private void addJavaHomeSecurityLibPermissions(Permissions permissions) {
        String javaHome = System.getProperty("java.home");
        // Round-tripping through Paths removes a trailing separator from java.home, so the joined
        // string has no doubled separator; for example "/usr/jre/" becomes
        // "/usr/jre/lib/security/-".
        String javaHomePath = Paths.get(javaHome).toString();
        String libSecurityPath =
                Stream.of(javaHomePath, "lib", "security", "-").collect(Collectors.joining(File.separator));
        permissions.add(new FilePermission(
                libSecurityPath,
                "read"));
    }

    private void addReadPermissionOnJar(String jarName, Permissions permissions) {
        String classPath = System.getProperty("java.class.path");
        String classPathSeparator = System.getProperty("path.separator");
        // The pattern matches a run of characters containing no path separator that includes
        // jarName, which is one whole classpath entry. A match cannot start partway through an
        // entry, because [^sep]* cannot reach back across a separator. With ":" as separator and
        // "json-smart", the pattern is "([^:]*json-smart[^:]*)".
        Pattern pattern = Pattern.compile("([^" + classPathSeparator + "]*" + jarName + "[^" + classPathSeparator + "]*)");
        Matcher matcher = pattern.matcher(classPath);

        // Every entry that contains the name anywhere gets read access, including several versions
        // or a directory whose name contains it. If no entry matches, nothing is added.
        while (matcher.find()) {
            String group = matcher.group();
            permissions.add(new FilePermission(group, "read"));
            logger.debug("Minimal permission added on: {}", group);
        }
    }

    private Permission resolvePermissionIfNecessary(Permission permission) {
        if (permission instanceof UnresolvedPermission) {
            UnresolvedPermission unresolvedPermission = (UnresolvedPermission) permission;
            // Only an unresolved permission of the custom RuntimePermission type is converted. Any
            // other unresolved permission is returned unchanged and stays unresolved in the
            // collection.
            if (com.torrotro.xlrelease.script.security.RuntimePermission.class.getName().equals(unresolvedPermission.getUnresolvedType())) {
                // The new instance keeps the unresolved permission's name and actions exactly as
                // they were.
                return new com.torrotro.xlrelease.script.security.RuntimePermission(unresolvedPermission.getUnresolvedName(), unresolvedPermission.getUnresolvedActions());
            }
        }
        return permission;
    }

    private ScriptEngine getEngine(boolean checkPolicyPermissions) {
        // The decision is delegated to isRestricted, which subclasses may override, so they can
        // change when the restricted engine is used.
        if (this.isRestricted(checkPolicyPermissions)) {
            return this.restrictedEngine;
        } else {
            return this.unrestrictedEngine;
        }
    }

    protected boolean isRestricted(boolean checkPolicyPermissions) {
        // All three conditions must hold. For example, flag true with the sandbox enabled but no
        // SecurityManager gives false, so the unrestricted engine runs.
        return checkPolicyPermissions && xlrConfig.isScriptSandboxEnabled() && System.getSecurityManager() != null;
    }

}
