// Stand-in for the device's VIO service (camera and IMU), which can't be had here. It answers
// IVinsService from values a caller gives it, so that VinsServiceHelper can be run under Robolectric.
package com.motorola.atap.androidvioservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

public class VinsService extends Service {

    /** The state vector answered for each STATEFORMAT_ code, zeros until set. */
    public static final double[][] states = {
            new double[14], new double[14], new double[23], new double[14], new double[14]};
    public static File frameFile;
    public static int frameWidth;
    public static int frameHeight;

    /** What the last bind intent asked for. */
    public static String applicationType;
    public static String mapName;

    @Override
    public IBinder onBind(Intent intent) {
        applicationType = intent.getStringExtra("EXTRA_VIO_APPLICATION_TYPE");
        mapName = intent.getStringExtra("EXTRA_KEY_VIO_LOAD_MAP");
        return new IVinsService.Stub() {
            @Override
            public double[] getState(int stateFormat) {
                return states[stateFormat];
            }

            @Override
            public ParcelFileDescriptor getCurrentSuperFrame() {
                try {
                    return frameFile == null ? null
                            : ParcelFileDescriptor.open(frameFile, ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (FileNotFoundException e) {
                    return null;
                }
            }

            @Override
            public int saveSparseMap(String sparseMapFullPathName) {
                try (FileWriter writer = new FileWriter(sparseMapFullPathName)) {
                    for (double[] state : states) {
                        writer.write(Arrays.toString(state) + "\n");
                    }
                    return 1;
                } catch (IOException e) {
                    return 0;
                }
            }

            @Override
            public int getSuperFrameWidth() {
                return frameWidth;
            }

            @Override
            public int getSuperFrameHeight() {
                return frameHeight;
            }
        };
    }
}
