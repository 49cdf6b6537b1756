/*
 * Checks XlrPasswordEncryptingCiConverter, which reads JSON written by
 * PasswordEncryptingCiConverter without decrypting passwords and then resolves references between
 * configuration items. release() builds a release with a script user password, a user input task
 * that lists two variables, and a gate task with one dependency. ResolvingTestRepository answers
 * reads with this test's own objects, so assertSame shows which reference came from which read.
 * The first test reads a whole release; the second reads one phase, where only references to the
 * owning release are expected to be resolved.
 */
package com.torrotro.xlrelease.serialization;

import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.UserInputTask;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.repository.ResolvingRepository;
import com.torrotro.xlrelease.service.NonDecryptingPasswordEncrypter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.crypto.KeyGenerator;
import java.util.List;

import static com.torrotro.xlrelease.builder.PhaseBuilder.newPhase;
import static com.torrotro.xlrelease.builder.ReleaseBuilder.newRelease;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class XlrPasswordEncryptingCiConverterTest {

    private static final String R1 = "Applications/Release1";

    /**
     * Both have the same id but are different objects, so assertSame shows which of the two
     * repository reads supplied a dependency target.
     */
    private final Release target = newRelease().withId("Applications/Release2").build();
    private final Release fromArchive = newRelease().withId("Applications/Release2").build();
    /**
     * Listed by the input task but not among the release's variables, so its reference can only be
     * filled by a repository read.
     */
    private final StringVariable notRead = new StringVariable();
    private final ResolvingTestRepository repository = new ResolvingTestRepository();

    @BeforeAll
    public static void initEncryption() throws Exception {
        LocalBooter.boot();
        // A key is set only when none exists, which keeps any key already in use in this JVM; the
        // asserts decrypt through this same singleton.
        if (PasswordEncrypter.getInstance() == null) {
            PasswordEncrypter.init(KeyGenerator.getInstance("AES").generateKey());
        }
    }

    @Test
    public void S25_readsPasswordsLeftEncryptedAndResolvesReferences() {
        String json = new PasswordEncryptingCiConverter().toJson(release());
        // Writing encrypts the password, so the plain text must not appear in the JSON.
        assertFalse(json.contains("s3cr3t"));

        XlrPasswordEncryptingCiConverter converter = new XlrPasswordEncryptingCiConverter(new NonDecryptingPasswordEncrypter());
        Release read = converter.fromJson(json);
        converter.resolveReferences(repository);

        // The non-decrypting encrypter leaves the password in its {aes} form, and the shared
        // encrypter can still turn it back into s3cr3t.
        assertTrue(read.getScriptUserPassword().startsWith("{aes}"));
        assertEquals("s3cr3t", PasswordEncrypter.getInstance().ensureDecrypted(read.getScriptUserPassword()));
        UserInputTask input = (UserInputTask) read.getPhases().get(0).getTasks().get(0);
        // host is one of the release's variables, so its reference is expected to resolve to that
        // same instance, while notRead comes from read(id).
        assertSame(read.getVariables().get(0), input.getVariables().get(0));
        assertSame(notRead, input.getVariables().get(1));
        GateTask gate = (GateTask) read.getPhases().get(0).getTasks().get(1);
        // The dependency's target is expected from read(id, withChildren), which returns
        // fromArchive rather than target; the gate's release link points to the release just read.
        assertSame(fromArchive, gate.getDependencies().get(0).getTarget());
        assertSame(read, gate.getRelease());

        Release plain = new PasswordEncryptingCiConverter().fromJson(json);
        // The plain converter decrypts while reading, which is the contrast with the converter
        // tested above.
        assertEquals("s3cr3t", plain.getScriptUserPassword());
    }

    @Test
    public void resolvesOnlyReferencesToTheOwningRelease() {
        Phase phase = release().getPhases().get(0);
        Dependency onOwnRelease = new Dependency();
        onOwnRelease.setId(R1 + "/Phase1/Task2/Dependency2");
        // This second dependency targets R1, the release that owns the phase, while the first
        // still targets Release2.
        onOwnRelease.setTarget(newRelease().withId(R1).build());
        ((GateTask) phase.getTasks().get(1)).setDependencies(List.of(((GateTask) phase.getTasks().get(1)).getDependencies().get(0), onOwnRelease));

        XlrPasswordEncryptingCiConverter converter = new XlrPasswordEncryptingCiConverter(new NonDecryptingPasswordEncrypter());
        Phase read = converter.fromJson(new PasswordEncryptingCiConverter().toJson(phase));
        converter.resolveInternalReferences(repository);

        // Neither variable is resolved from a phase read, not even host, which a whole-release
        // read does resolve, so the list is expected to be empty.
        assertTrue(((UserInputTask) read.getTasks().get(0)).getVariables().isEmpty());
        List<Dependency> dependencies = ((GateTask) read.getTasks().get(1)).getDependencies();
        // The dependency on another release is left with no target, while the one on the owning
        // release is resolved through read(id); because its id differs from notRead's, that read
        // returns target.
        assertNull(dependencies.get(0).getTarget());
        assertSame(target, dependencies.get(1).getTarget());
    }

    private Release release() {
        StringVariable host = new StringVariable();
        host.setId(R1 + "/Variable1");
        host.setKey("host");
        // notRead is a field, so its id is set again each time a release is built.
        notRead.setId(R1 + "/Variable9");
        UserInputTask input = new UserInputTask();
        input.setId(R1 + "/Phase1/Task1");
        input.setVariables(List.of(host, notRead));
        Dependency dependency = new Dependency();
        dependency.setId(R1 + "/Phase1/Task2/Dependency1");
        dependency.setTarget(target);
        GateTask gate = new GateTask();
        gate.setId(R1 + "/Phase1/Task2");
        gate.setDependencies(List.of(dependency));
        Phase phase = newPhase().withId(R1 + "/Phase1").withTasks(input, gate).build();
        Release release = newRelease().withId(R1).withPhases(phase).build();
        release.setScriptUserPassword("s3cr3t");
        // Only host is a release variable, which is what makes notRead depend on the repository.
        release.setVariables(List.of(host));
        return release;
    }

    /**
     * read(id) returns notRead for notRead's id and target for any other id; read(id,
     * withChildren) always returns fromArchive.
     */
    private class ResolvingTestRepository implements Repository, ResolvingRepository {
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ConfigurationItem> T read(String id) {
            return (T) (id.equals(notRead.getId()) ? notRead : target);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends ConfigurationItem> T read(String id, boolean withChildren) {
            return (T) fromArchive;
        }
    }
}
