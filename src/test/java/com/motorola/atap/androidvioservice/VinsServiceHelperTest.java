/*
 * Robolectric tests that drive VinsServiceHelper against VinsService, whose public static fields
 * set what the bound service answers and record what the bind intent carried. setUp builds an
 * activity to bind from and refills the shared static state arrays, since they live across tests.
 * Each test then creates a helper and runs it through connect before using it. connect idles the
 * main looper so the binding can finish. Tests that set frame fields assign them themselves,
 * because setUp leaves those fields as earlier tests left them.
 */
package com.motorola.atap.androidvioservice;

import static com.motorola.atap.androidvioservice.VinsServiceHelper.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VinsServiceHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Fill each format's array with its own index plus 0.5, so every format is told apart. For
        // example, format 0 holds only 0.5 and format 2 holds only 2.5.
        for (int format = 0; format < VinsService.states.length; format++) {
            Arrays.fill(VinsService.states[format], format + 0.5);
        }
    }

    private VinsServiceHelper connect(VinsServiceHelper helper) {
        // Runs the main-looper tasks queued by the binding, so the helper is connected once this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return helper;
    }

    @Test
    public void constructorsBindWithTheirExtras() {
        // The service sees the extras of a new bind only once the previous one is shut down.
        connect(new VinsServiceHelper(activity, VIO_APPLICATION_TYPE_SPARSEMAPPING, "office"))
                .shutdown();
        assertEquals(VIO_APPLICATION_TYPE_SPARSEMAPPING, VinsService.applicationType);
        assertEquals("office", VinsService.mapName);

        connect(new VinsServiceHelper(activity, VIO_APPLICATION_TYPE_REGULAR)).shutdown();
        // The regular type sends neither extra, so the service records null for both.
        assertNull(VinsService.applicationType);
        assertNull(VinsService.mapName);

        connect(new VinsServiceHelper(activity));
        // No shutdown follows, so this binding is still open when the test ends.
        assertNull(VinsService.applicationType);
    }

    @Test
    public void eachPoseGetterAsksForItsOwnFormat() {
        VinsServiceHelper helper = connect(new VinsServiceHelper(activity));
        double[][] states = VinsService.states;
        assertArrayEquals(states[STATEFORMAT_ESTIMATOR], helper.getStateInEstimatorFormat(), 0);
        assertArrayEquals(states[STATEFORMAT_UNITY], helper.getStateInUnityFormat(), 0);
        // Full-state is the 23-element format; the other four hold 14 values each.
        assertArrayEquals(states[STATEFORMAT_FULL_STATE], helper.getStateInFullStateFormat(), 0);
        assertArrayEquals(states[STATEFORMAT_ANDROID], helper.getStateInAndroidFormat(), 0);
        assertArrayEquals(states[STATEFORMAT_OPENGL], helper.getStateInOpenGLFormat(), 0);
    }

    @Test
    public void superFrameIsReadFromTheService() throws Exception {
        VinsService.frameFile = folder.newFile("frame.raw");
        Files.write(VinsService.frameFile.toPath(), new byte[] {1, 2, 3, 4, 5, 6});
        VinsService.frameWidth = 3;
        VinsService.frameHeight = 2;
        VinsServiceHelper helper = connect(new VinsServiceHelper(activity));

        ParcelFileDescriptor frame = helper.getCurrentSuperFrame();
        byte[] read = new byte[6];
        try (FileInputStream in = new FileInputStream(frame.getFileDescriptor())) {
            // All six bytes written to frame.raw come back through the descriptor the service
            // opened read-only.
            assertEquals(6, in.read(read));
        }
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, read);
        assertEquals(3, helper.getSuperFrameWidth());
        assertEquals(2, helper.getSuperFrameHeight());
    }

    @Test
    public void sparseMapIsSavedOnlyWhereItCanBeWritten() throws Exception {
        VinsServiceHelper helper = connect(new VinsServiceHelper(activity,
                VIO_APPLICATION_TYPE_SPARSEMAPPING));
        File map = new File(folder.getRoot(), "map.txt");
        assertEquals(1, helper.saveSparseMap(map.getPath()));
        // The service writes every state array, so the file holds the 2.5 values of format 2.
        assertTrue(new String(Files.readAllBytes(map.toPath())).contains("2.5"));

        // The parent folder does not exist, so the service's FileWriter throws and the call
        // answers 0.
        assertEquals(0, helper.saveSparseMap(new File(folder.getRoot(), "missing/map.txt").getPath()));
    }

    @Test
    public void gettersReturnDefaultsBeforeConnectAndAfterShutdown() {
        // A nonzero width shows that the zero read after shutdown comes from the helper, not from
        // the service.
        VinsService.frameWidth = 3;
        VinsServiceHelper unbound = new VinsServiceHelper(activity);
        // Before connect runs, the helper has no service to ask.
        assertDefaults(unbound, folder.getRoot().getPath());

        VinsServiceHelper helper = connect(new VinsServiceHelper(activity));
        assertEquals(3, helper.getSuperFrameWidth());
        helper.shutdown();
        assertDefaults(helper, new File(folder.getRoot(), "map.txt").getPath());
    }

    private static void assertDefaults(VinsServiceHelper helper, String mapPath) {
        // The expected sizes match the state arrays in VinsService, with every entry zero.
        assertArrayEquals(new double[14], helper.getStateInEstimatorFormat(), 0);
        assertArrayEquals(new double[14], helper.getStateInUnityFormat(), 0);
        assertArrayEquals(new double[23], helper.getStateInFullStateFormat(), 0);
        assertArrayEquals(new double[14], helper.getStateInAndroidFormat(), 0);
        assertArrayEquals(new double[14], helper.getStateInOpenGLFormat(), 0);
        assertNull(helper.getCurrentSuperFrame());
        assertEquals(0, helper.getSuperFrameWidth());
        assertEquals(0, helper.getSuperFrameHeight());
        assertEquals(0, helper.saveSparseMap(mapPath));
    }
}
