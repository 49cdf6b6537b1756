/*
 * Stores configuration items as JCR nodes, one jcrTemplate.execute per public call. Writes become
 * a ChangeSet, which execute replays in order through one NodeWriter after a license check. Reads
 * and listings build a NodeReader whose context map is either the shared one or a fresh one.
 * Listings choose nodes either from a parent's children, filtered by type and paged in memory, or
 * from a JCR-SQL2 query over the type and its subtypes, paged by the query. Every write clears the
 * shared context.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrQueryTemplate;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.license.service.LicenseService;
import org.apache.jackrabbit.commons.JcrUtils;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;
import javax.jcr.query.Row;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.torrotro.deployit.repository.NodeReader.NODE_TYPE;
import static com.torrotro.deployit.repository.NodeReader.TYPE_PROPERTY;

/**
 * The repository in Jackrabbit: a configuration item is the node at its id's path (see NodeReader
 * and NodeWriter). Each call runs in a session of its own; the changes of a call are saved
 * together. Items are listed in the order of their parent's child nodes, or, by type alone, in the
 * order of their names.
 */
public class JcrRepositoryService implements RepositoryService {

    private final JcrTemplate jcrTemplate;
    private final PasswordEncrypter passwordEncrypter;
    private final LicenseService licenseService;
    /**
     * On by default; readers then share sharedContext unless a call turns caching off.
     */
    private boolean reuseNodeReaderContext = true;
    /**
     * Items already loaded by caching readers, keyed by id. It is concurrent because separate
     * calls may read into it at the same time.
     */
    private final Map<String, ConfigurationItem> sharedContext = new ConcurrentHashMap<>();

    public JcrRepositoryService(JcrTemplate jcrTemplate, PasswordEncrypter passwordEncrypter, LicenseService licenseService) {
        this.jcrTemplate = jcrTemplate;
        this.passwordEncrypter = passwordEncrypter;
        this.licenseService = licenseService;
    }

    /**
     * Whether reads share what earlier reads loaded: the items that they refer to are then read once
     * until the repository is next written.
     */
    public void setReuseNodeReaderContext(boolean reuseNodeReaderContext) {
        this.reuseNodeReaderContext = reuseNodeReaderContext;
    }

    /**
     * Creates the items together, those nearer to the root first.
     */
    @Override
    public <T extends ConfigurationItem> void create(T... entities) {
        ChangeSet changeSet = new ChangeSet();
        // Sorting by the number of id segments puts "Applications/A" (2) ahead of
        // "Applications/A/B" (3), so a parent node exists before its child is added. The stream
        // sort is stable, so items at the same depth keep their given order. Every entity needs a
        // non-null id here.
        Arrays.stream(entities).sorted(Comparator.comparing(entity -> entity.getId().split("/").length)).forEach(changeSet::create);
        execute(changeSet);
    }

    @Override
    public <T extends ConfigurationItem> void createCollection(List<T> entities) {
        // Hands the list to create as an array, so it is sorted and written as one change set.
        create(entities.toArray(new ConfigurationItem[0]));
    }

    @Override
    public boolean exists(String id) {
        // This is true for any node at the path, whatever its node type.
        return jcrTemplate.execute(session -> session.nodeExists(JcrPathHelper.getAbsolutePathFromId(id)));
    }

    @Override
    public <T extends ConfigurationItem> T read(String id) {
        return read(id, true);
    }

    @Override
    public <T extends ConfigurationItem> T read(String id, boolean useCache) {
        // Integer.MAX_VALUE as the depth means every child item is read, however deep.
        return read(id, Integer.MAX_VALUE, WorkDirContext.get(), useCache);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T read(String id, int depth, WorkDir workDir, boolean useCache) {
        return jcrTemplate.execute(session -> {
            String path = JcrPathHelper.getAbsolutePathFromId(id);
            if (!session.nodeExists(path)) {
                // A missing node is reported by id, not by JCR path.
                throw new NotFoundException("Repository entity [%s] not found", id);
            }
            // The context decides whether references resolved here reuse items from earlier reads.
            return (T) reader(session, useCache).read(session.getNode(path), depth);
        });
    }

    @Override
    public void delete(String... ids) {
        ChangeSet changeSet = new ChangeSet();
        for (String id : ids) {
            // Ids are deleted in the order given. An id with no node is skipped in execute rather
            // than failing.
            changeSet.delete(id);
        }
        execute(changeSet);
    }

    @Override
    public List<ConfigurationItemId> list(SearchParameters parameters) {
        return jcrTemplate.execute(session -> {
            List<ConfigurationItemId> ids = new ArrayList<>();
            for (Node node : find(session, parameters)) {
                // The id comes back from the node path and the type from its stored type property;
                // neither the item nor its properties are read.
                ids.add(new ConfigurationItemId(JcrPathHelper.getIdFromAbsolutePath(node.getPath()), Type.valueOf(node.getProperty(TYPE_PROPERTY).getString())));
            }
            return ids;
        });
    }

    @Override
    public <T extends ConfigurationItem> List<T> listEntities(SearchParameters parameters) {
        return jcrTemplate.execute(session -> readAll(session, find(session, parameters)));
    }

    /**
     * Runs a JcrQueryTemplate; where the query joins, the items are those of its first selector.
     */
    @Override
    public <T extends ConfigurationItem> List<T> listEntities(QueryTemplate query) {
        // Only a JcrQueryTemplate works here; any other QueryTemplate fails this cast.
        JcrQueryTemplate template = (JcrQueryTemplate) query;
        return jcrTemplate.execute(session -> {
            Query jcrQuery = session.getWorkspace().getQueryManager().createQuery(template.getQuery(), Query.JCR_SQL2);
            for (Map.Entry<String, Object> parameter : template.getParameters().entrySet()) {
                // Each parameter is bound as a string, so a number 5 becomes the value "5".
                jcrQuery.bindValue(parameter.getKey(), session.getValueFactory().createValue(String.valueOf(parameter.getValue())));
            }
            QueryResult result = run(jcrQuery, query.getPage(), query.getResultsPerPage());
            List<Node> nodes = new ArrayList<>();
            for (Row row : JcrUtils.getRows(result)) {
                // Only the node of the first selector in each row is kept.
                nodes.add(row.getNode(result.getSelectorNames()[0]));
            }
            return readAll(session, nodes);
        });
    }

    @Override
    public void execute(ChangeSet changeSet) {
        // The license is checked before the shared context is cleared and before any change is
        // applied.
        licenseService.validate();
        // Clearing before the write means later cached reads load items again instead of returning
        // copies read before the change.
        sharedContext.clear();
        jcrTemplate.execute(session -> {
            // One writer and one session cover every change, so a later change sees the nodes that
            // earlier ones added.
            NodeWriter writer = new NodeWriter(session, passwordEncrypter);
            for (Object[] change : changeSet.getChanges()) {
                // A DELETE or MOVE change holds its id as a String; CREATE and UPDATE hold the
                // item itself.
                String id = change[1] instanceof String ? (String) change[1] : ((ConfigurationItem) change[1]).getId();
                String path = JcrPathHelper.getAbsolutePathFromId(id);
                switch ((ChangeSet.Operation) change[0]) {
                    case CREATE:
                        if (session.nodeExists(path)) {
                            // A create fails once the node exists, and changes that come after it
                            // in the set are not applied by this loop.
                            throw new ItemConflictException("Repository entity [%s] already exists", id);
                        }
                        writer.write((ConfigurationItem) change[1]);
                        break;
                    case UPDATE:
                        // An update needs the node to already exist; NodeWriter itself would
                        // otherwise create it.
                        if (!session.nodeExists(path)) {
                            throw new NotFoundException("Repository entity [%s] not found", id);
                        }
                        writer.write((ConfigurationItem) change[1]);
                        break;
                    case DELETE:
                        // Deleting an id that has no node does nothing.
                        if (session.nodeExists(path)) {
                            session.removeItem(path);
                        }
                        break;
                    default:
                        // Only MOVE reaches here. It moves the whole subtree from the first id's
                        // path to the second's.
                        session.move(path, JcrPathHelper.getAbsolutePathFromId((String) change[2]));
                }
            }
            return null;
        });
    }

    private NodeReader reader(Session session, boolean useCache) {
        // The shared map is used only when reuse is on and the caller wants the cache. Otherwise
        // each reader gets a new map, so a referenced item is read once per call.
        return new NodeReader(session, passwordEncrypter, reuseNodeReaderContext && useCache ? sharedContext : new HashMap<>());
    }

    @SuppressWarnings("unchecked")
    private <T extends ConfigurationItem> List<T> readAll(Session session, List<Node> nodes) throws RepositoryException {
        // Listings always ask for the cache, so they share loaded items whenever reuse is on.
        NodeReader reader = reader(session, true);
        List<T> items = new ArrayList<>();
        for (Node node : nodes) {
            items.add((T) reader.read(node, Integer.MAX_VALUE));
        }
        return items;
    }

    /**
     * The nodes of the items that the parameters select: the parent's children of the type, or all
     * items of the type, page by page.
     */
    private List<Node> find(Session session, SearchParameters parameters) throws RepositoryException {
        List<String> types = new ArrayList<>();
        if (parameters.getType() != null) {
            types.add(parameters.getType().toString());
            // A search for a type also matches its subtypes. With no type, the list stays empty
            // and any type matches.
            DescriptorRegistry.getSubtypes(parameters.getType()).forEach(type -> types.add(type.toString()));
        }
        List<Node> nodes = new ArrayList<>();
        long resultsPerPage = parameters.getResultsPerPage();
        if (parameters.getParent() != null) {
            String parentPath = JcrPathHelper.getAbsolutePathFromId(parameters.getParent());
            if (session.nodeExists(parentPath)) {
                for (Node node : JcrUtils.getChildNodes(session.getNode(parentPath))) {
                    // Only configuration item nodes are kept; other child nodes are skipped.
                    if (node.isNodeType(NODE_TYPE) && (types.isEmpty() || types.contains(node.getProperty(TYPE_PROPERTY).getString()))) {
                        nodes.add(node);
                    }
                }
            }
            // With page 2, 10 per page and 25 matches, from is min(25, 20) = 20 and to is min(25,
            // 30) = 25, so 5 nodes come back. A page past the end gives an empty list, and a page
            // size of 0 or less returns every match.
            int from = (int) Math.min(nodes.size(), resultsPerPage > 0 ? parameters.getPage() * resultsPerPage : 0);
            return nodes.subList(from, (int) Math.min(nodes.size(), resultsPerPage > 0 ? from + resultsPerPage : nodes.size()));
        }
        StringBuilder statement = new StringBuilder("SELECT * FROM [" + NODE_TYPE + "] AS ci");
        for (int i = 0; i < types.size(); i++) {
            // For two types this adds "WHERE ci.[type] = $t0 OR ci.[type] = $t1". With no type
            // there is no WHERE and every item node matches.
            statement.append(i == 0 ? " WHERE " : " OR ").append("ci.[" + TYPE_PROPERTY + "] = $t").append(i);
        }
        // Results are sorted by node name, which is the last segment of the id.
        Query query = session.getWorkspace().getQueryManager().createQuery(statement + " ORDER BY NAME(ci)", Query.JCR_SQL2);
        for (int i = 0; i < types.size(); i++) {
            // Type names are bound as values, not put into the statement text.
            query.bindValue("t" + i, session.getValueFactory().createValue(types.get(i)));
        }
        for (Node node : JcrUtils.getNodes(run(query, parameters.getPage(), resultsPerPage))) {
            nodes.add(node);
        }
        return nodes;
    }

    private static QueryResult run(Query query, long page, long resultsPerPage) throws RepositoryException {
        if (resultsPerPage > 0) {
            // Pages count from 0: page 3 with 20 per page skips 60 rows. A page size of 0 or less
            // runs the query without limit or offset.
            query.setLimit(resultsPerPage);
            query.setOffset(page * resultsPerPage);
        }
        return query.execute();
    }
}
