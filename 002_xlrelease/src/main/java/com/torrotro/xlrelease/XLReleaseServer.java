/*
 * Starts the whole server inside one constructor. It registers the BouncyCastle provider, loads
 * the configuration, sets up password encryption and permissions, and boots the types. It then
 * builds and refreshes a Spring context scanned from two package trees. If the ServiceStarter bean
 * then reports shutdown it throws; otherwise it starts Jetty with one servlet context, where the
 * Spring Security filter chain sits in front of a RESTEasy dispatcher. The nested classes are
 * JAX-RS providers of that deployment: exception-to-status mapping, a text/html JSON provider, an
 * ObjectMapper that reads CIs, path id conversion, and a per-method work dir filter.
 */
package com.torrotro.xlrelease;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleDeserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.torrotro.deployit.ServerConfigFile;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.deployit.repository.WorkDirContext;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.upgrade.UpgradeRejectedException;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.repository.sql.SqlRepositoryAdapter;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.serialization.ConfigurationItemJsonProvider;
import com.torrotro.xlrelease.service.ServiceStarter;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.security.Security;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.spi.Failure;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.web.FilterChainProxy;

/**
 * The server's start, run with the server home as working directory: reads conf/, boots the
 * types, builds the Spring context, whose ServiceStarter upgrades and initializes the repository,
 * and serves every REST resource of the context under HTTP Basic authentication.
 */
public class XLReleaseServer {
    private static final Logger logger = LoggerFactory.getLogger(XLReleaseServer.class);

    private final AnnotationConfigApplicationContext context;
    private final Server jetty;

    public XLReleaseServer(int port) throws Exception {
        // The provider is registered first, before any key or encrypted password is read below.
        Security.addProvider(new BouncyCastleProvider());
        XlrConfig xlrConfig = XlrConfig.bootConfig("xl-release.conf");
        // xl-release.conf supplies the location of the main configuration file, which is loaded
        // here.
        ServerConfiguration serverConfiguration = new ServerConfigFile(new File(xlrConfig.confFile_location())).loadConfig(false, false);
        // The encrypter is initialized with a key opened by the keystore password from the
        // configuration. This happens before the configuration's encrypted passwords are loaded on
        // the next line.
        PasswordEncrypter.init(DeployitKeys.getPasswordEncryptionKey(serverConfiguration.getRepositoryKeyStorePassword()));
        serverConfiguration.loadEncryptedPasswords();
        XLReleasePermissions.init();
        // Permissions and types are set up before the context exists, so they come before any bean
        // is constructed.
        LocalBooter.boot();

        context = new AnnotationConfigApplicationContext();
        // The configuration already loaded is registered as a bean, so scanned beans get this
        // instance injected.
        context.registerBean(ServerConfiguration.class, () -> serverConfiguration);
        context.scan("com.torrotro.xlrelease", "com.torrotro.deployit");
        // refresh instantiates the singleton beans. Any failure there propagates out of the
        // constructor, and main turns it into exit status 1.
        context.refresh();
        // A shut-down ServiceStarter aborts the start here, before Jetty is created, so no port is
        // opened.
        if (context.getBean(ServiceStarter.class).isShutdown()) {
            throw new UpgradeRejectedException("The server did not start without the upgrade");
        }
        // A negative port means the configured HTTP port is used, and main passes -1. A caller
        // passing 0 lets Jetty choose a free port, which getPort then reports.
        jetty = new Server(port < 0 ? serverConfiguration.getHttpPort() : port);
        jetty.setHandler(restHandler());
        jetty.start();
        logger.info("The server started on port {}", getPort());
    }

    public static void main(String[] args) {
        try {
            // join blocks the main thread until Jetty stops.
            new XLReleaseServer(-1).jetty.join();
        } catch (Exception e) {
            logger.error("The server stopped", e);
            System.exit(1);
        }
    }

    public AnnotationConfigApplicationContext getContext() {
        return context;
    }

    public int getPort() {
        // Returns the port the first connector is actually bound to, which differs from the
        // requested one when 0 was asked for. The Server(int) constructor creates a
        // ServerConnector, so the cast holds for it.
        return ((org.eclipse.jetty.server.ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    private ServletContextHandler restHandler() {
        ResteasyDeployment deployment = new ResteasyDeployment();
        // Every Spring bean annotated with @Path is added as a resource instance. A resource class
        // that is not a bean is not served.
        deployment.getResources().addAll(context.getBeansWithAnnotation(Path.class).values());
        deployment.getProviders().add(new ConfigurationItemJsonProvider(context.getBean(SqlRepositoryAdapter.class)));
        deployment.getProviders().add(new StatusExceptionMapper());
        deployment.getProviders().add(new IdParamConverterProvider());
        deployment.getProviders().add(new WorkdirFeature());
        deployment.getProviders().add(new HtmlJsonProvider());
        deployment.getProviders().add(new CiReadingObjectMapperResolver());
        // The deployment is started and then stored under its class name. HttpServletDispatcher
        // looks for it under that attribute key when it initializes.
        deployment.start();
        ServletContextHandler handler = new ServletContextHandler();
        handler.setAttribute(ResteasyDeployment.class.getName(), deployment);
        // The security filter and the dispatcher are both mapped to every path, and the filter
        // runs on each REQUEST dispatch before the servlet.
        handler.addFilter(new FilterHolder(context.getBean(FilterChainProxy.class)), "/*", EnumSet.of(DispatcherType.REQUEST));
        handler.addServlet(new ServletHolder(new HttpServletDispatcher()), "/*");
        return handler;
    }

    /**
     * An exception answers with the status of its @HttpResponseCodeResult, 400 for an illegal
     * argument, 409 for an operation that the item's state refuses, else 500; the body is its
     * message.
     */
    static class StatusExceptionMapper implements ExceptionMapper<Exception> {
        @Override
        public Response toResponse(Exception exception) {
            // An exception that already carries a response keeps that response unchanged.
            if (exception instanceof javax.ws.rs.WebApplicationException) {
                return ((javax.ws.rs.WebApplicationException) exception).getResponse();
            }
            HttpResponseCodeResult code = exception.getClass().getAnnotation(HttpResponseCodeResult.class);
            // The annotation on the exception's class takes precedence, then a RESTEasy Failure's
            // own code, then the type fallbacks. For example, a NumberFormatException extends
            // IllegalArgumentException, so without an annotation it becomes 400.
            int status = code != null ? code.statusCode() : exception instanceof Failure ? ((Failure) exception).getErrorCode()
                    : exception instanceof IllegalArgumentException ? HttpServletResponse.SC_BAD_REQUEST
                    : exception instanceof IllegalStateException ? HttpServletResponse.SC_CONFLICT : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            // Only 500 answers are logged with their stack trace; other statuses are answered
            // without a log entry.
            if (status == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
                logger.error("A request failed", exception);
            }
            // String.valueOf turns a null message into the text "null" rather than an empty
            // entity.
            return Response.status(status).entity(String.valueOf(exception.getMessage())).type(MediaType.TEXT_PLAIN).build();
        }
    }

    /**
     * The upload endpoints answer text/html: the JSON form of their result.
     */
    @Produces(MediaType.TEXT_HTML)
    static class HtmlJsonProvider extends ResteasyJackson2Provider {
        @Override
        protected boolean hasMatchingMediaType(MediaType mediaType) {
            // Only media types compatible with text/html match this provider, so requests and
            // responses of other types are left to the other providers.
            return MediaType.TEXT_HTML_TYPE.isCompatible(mediaType);
        }
    }

    /**
     * The JSON of views and forms; CIs in a form, such as the variables of StartTask, are read in
     * their JSON form.
     */
    static class CiReadingObjectMapperResolver implements ContextResolver<ObjectMapper> {
        /**
         * One mapper is built in the constructor and shared by every request.
         */
        private final ObjectMapper mapper = new ObjectMapper();

        CiReadingObjectMapperResolver() {
            SimpleModule module = new SimpleModule();
            module.setDeserializers(new SimpleDeserializers() {
                @Override
                public JsonDeserializer<?> findBeanDeserializer(JavaType type, DeserializationConfig config, BeanDescription beanDesc) {
                    // Any ConfigurationItem subtype gets the custom deserializer. Returning null
                    // for other types leaves them to Jackson's own bean deserializers.
                    return ConfigurationItem.class.isAssignableFrom(type.getRawClass()) ? new JsonDeserializer<ConfigurationItem>() {
                        @Override
                        public ConfigurationItem deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                            // The CI's JSON subtree is read as a tree, written back to text, and
                            // parsed by a new PasswordEncryptingCiConverter for each value.
                            return new PasswordEncryptingCiConverter().fromJson(parser.readValueAsTree().toString());
                        }
                    } : null;
                }
            });
            mapper.registerModule(module);
        }

        @Override
        public ObjectMapper getContext(Class<?> type) {
            // The same mapper is returned whatever type is asked for.
            return mapper;
        }
    }

    /**
     * An @IdParam in a path has dashes where the id has slashes.
     */
    static class IdParamConverterProvider implements ParamConverterProvider {
        @Override
        @SuppressWarnings("unchecked")
        public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
            for (Annotation annotation : annotations) {
                // Only String parameters carrying @IdParam are converted; all others fall through
                // to the default conversion.
                if (annotation instanceof IdParam && rawType == String.class) {
                    return (ParamConverter<T>) new ParamConverter<String>() {
                        @Override
                        public String fromString(String value) {
                            // For example, "Applications-Release1-Phase2" becomes
                            // "Applications/Release1/Phase2". Every dash in the value is replaced.
                            return value.replace('-', '/');
                        }

                        @Override
                        public String toString(String value) {
                            return value.replace('/', '-');
                        }
                    };
                }
            }
            // Returning null tells JAX-RS that this provider does not handle the parameter.
            return null;
        }
    }

    /**
     * A @Workdir method runs with a new work dir in WorkDirContext; the method deletes it.
     */
    static class WorkdirFeature implements DynamicFeature {
        @Override
        public void configure(ResourceInfo resourceInfo, FeatureContext context) {
            // This runs once per resource method when the deployment starts. Only methods
            // annotated with @Workdir get a filter, and that filter uses the annotation's prefix.
            Workdir workdir = resourceInfo.getResourceMethod().getAnnotation(Workdir.class);
            if (workdir != null) {
                context.register(new WorkdirFilter(workdir.prefix()));
            }
        }
    }

    /**
     * A filter instance is registered for a single resource method, as both a request and a
     * response filter. The work dir set up before the method is therefore cleared after its
     * response.
     */
    static class WorkdirFilter implements ContainerRequestFilter, ContainerResponseFilter {
        private final String prefix;

        WorkdirFilter(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void filter(ContainerRequestContext request) {
            new WorkDirContext(new WorkDirFactory(prefix));
            WorkDirContext.initWorkdir();
        }

        @Override
        public void filter(ContainerRequestContext request, ContainerResponseContext response) {
            // JAX-RS response filters also run when an exception mapper built the response, so the
            // context is cleared after a failed method too.
            WorkDirContext.clear();
        }
    }
}
