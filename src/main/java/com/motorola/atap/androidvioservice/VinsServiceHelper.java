/*
 * Binds an Activity to a remote service through an explicit-package intent and forwards queries to
 * it through the IVinsService binder interface. The constructor starts the bind, and the
 * connection callbacks later set or clear the shared mIVinsService field. Every query checks that
 * field first, so calls made before the connection arrives, after a disconnect or after shutdown
 * return a default value (a zero-filled array, null or 0). Remote failures are printed and also
 * yield that default. The expected order is: construct, wait for the connection, query, then
 * shutdown.
 */
package com.motorola.atap.androidvioservice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

public class VinsServiceHelper {

    /**
     * Format codes passed to getState. Each getStateIn*Format method sends exactly one of them.
     */
    public static final int STATEFORMAT_ESTIMATOR = 0;
    public static final int STATEFORMAT_UNITY = 1;
    public static final int STATEFORMAT_FULL_STATE = 2;
    public static final int STATEFORMAT_ANDROID = 3;
    public static final int STATEFORMAT_OPENGL = 4;

    /**
     * Intent extra key for the map name, added only when a non-null map is given.
     */
    private static final String VIO_LOAD_MAP = "EXTRA_KEY_VIO_LOAD_MAP";

    /**
     * Intent extra key for the application type. Only the sparse-mapping value is ever put into
     * the intent; the regular type adds no extra.
     */
    private static final String VIO_APPLICATION_TYPE = "EXTRA_VIO_APPLICATION_TYPE";
    public static final String VIO_APPLICATION_TYPE_REGULAR = "EXTRA_VIO_APPLICATION_TYPE_REGULAR";
    public static final String VIO_APPLICATION_TYPE_SPARSEMAPPING = "EXTRA_VIO_APPLICATION_TYPE_SPARSEMAPPING";

    public static final String TAG = "VinsServiceHelper";

    /**
     * Null until onServiceConnected runs, and reset to null by onServiceDisconnected or shutdown.
     */
    private IVinsService mIVinsService;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mIVinsService = IVinsService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            mIVinsService = null;
        }
    };

    private Activity mParent;

    /**
     * Keeps the Activity so shutdown can unbind through the same context. Binding is asynchronous,
     * so mIVinsService is still null when the constructor returns.
     */
    private void initializeIntent(Activity parent, String VIOApplicationType, String loadThisMap) {
        mParent = parent;
        Intent vinsServiceIntent = new Intent("com.motorola.atap.action.USE_VINS");
        vinsServiceIntent.setPackage("com.motorola.atap.androidvioservice");

        Log.i(TAG, "Received applicationType string: " + VIOApplicationType);
        Log.i(TAG,"This API accepts either: " + VIO_APPLICATION_TYPE_REGULAR + " or "
                + VIO_APPLICATION_TYPE_SPARSEMAPPING + " for the property" + VIO_APPLICATION_TYPE);
        vinsServiceIntent.addCategory("com.motorola.atap.category.VINS");
        // Any value other than the sparse-mapping constant behaves like the regular type. A null
        // value throws NullPointerException here, before any bind.
        if (VIOApplicationType.equals(VIO_APPLICATION_TYPE_SPARSEMAPPING)) {
            Log.i(TAG, "Initializing Sparse Mapping");
            vinsServiceIntent.putExtra(VIO_APPLICATION_TYPE, VIO_APPLICATION_TYPE_SPARSEMAPPING);
        }
        if (loadThisMap != null) {
            Log.i(TAG, "Loading " + loadThisMap);
            vinsServiceIntent.putExtra(VIO_LOAD_MAP, loadThisMap);
        }
        Log.i(TAG, "Now doing bindService()");
        // BIND_AUTO_CREATE creates the service if it is not already running, for as long as the
        // binding lasts.
        mParent.bindService(vinsServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public VinsServiceHelper(Activity parent, String VIOApplicationType, String loadThisMap) {
        Log.i(TAG, "Received constructor, using string: " + VIOApplicationType);
        initializeIntent(parent, VIOApplicationType, loadThisMap);
    }

    public VinsServiceHelper(Activity parent, String VIOApplicationType) {
        Log.i(TAG, "Received constructor, using string: " + VIOApplicationType);
        initializeIntent(parent, VIOApplicationType, null);
    }

    public VinsServiceHelper(Activity parent) {
        Log.i(TAG, "Received default constructor, defaulting to use string: " + VIO_APPLICATION_TYPE_REGULAR);
        initializeIntent(parent, VIO_APPLICATION_TYPE_REGULAR, null);
    }

    /**
     * Clears the interface before unbinding, so queries made afterwards take their not-connected
     * default path.
     */
    public void shutdown() {
        if (mConnection != null) {
            this.mIVinsService = null;
            mParent.unbindService(mConnection);
        }
    }

    /**
     * Starts from a 14-element zero array. That array is returned when the service is not
     * connected or the remote call throws; otherwise the service's array is returned with whatever
     * length it has.
     */
    public double[] getStateInEstimatorFormat() {
        double[] posInfo = new double[14];

        try {
            if (mIVinsService != null) {
                posInfo = mIVinsService.getState(STATEFORMAT_ESTIMATOR);
            }
            else {
                return posInfo;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return posInfo;
    }

    /**
     * Same pattern as the estimator format, but requests STATEFORMAT_ANDROID.
     */
    public double[] getStateInAndroidFormat() {
        double[] posInfo = new double[14];

        try {
            if (mIVinsService != null) {
                posInfo = mIVinsService.getState(STATEFORMAT_ANDROID);
            }
            else {
                return posInfo;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return posInfo;
    }

    /**
     * Same pattern, requesting STATEFORMAT_OPENGL.
     */
    public double[] getStateInOpenGLFormat() {
        double[] posInfo = new double[14];

        try {
            if (mIVinsService != null) {
                posInfo = mIVinsService.getState(STATEFORMAT_OPENGL);
            }
            else {
                return posInfo;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return posInfo;
    }

    /**
     * Same pattern, requesting STATEFORMAT_UNITY.
     */
    public double[] getStateInUnityFormat() {
        double[] posInfo = new double[14];

        try {
            if (mIVinsService != null) {
                posInfo = mIVinsService.getState(STATEFORMAT_UNITY);
            }
            else {
                return posInfo;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return posInfo;
    }

    /**
     * Returns null both when not connected and when the remote call fails, so callers must check
     * for null before reading the descriptor.
     */
    public ParcelFileDescriptor getCurrentSuperFrame() {
        ParcelFileDescriptor superFrameDescriptor = null;
        if (mIVinsService == null) {
            return superFrameDescriptor;
        }

        try {
            superFrameDescriptor = mIVinsService.getCurrentSuperFrame();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return superFrameDescriptor;
    }

    /**
     * Forwards the full path to the service and passes back its integer result. The result is 0
     * when not connected or when the call throws.
     */
    public int saveSparseMap(String sparseMapFullPathName) {
        int mapReturnValue = 0;
        if (mIVinsService == null) {
            return mapReturnValue;
        }

        try {
            mapReturnValue = mIVinsService.saveSparseMap(sparseMapFullPathName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return mapReturnValue;
    }

    /**
     * The width is 0 when not connected or when the call fails. Together with the height, it
     * describes the frame obtained from getCurrentSuperFrame.
     */
    public int getSuperFrameWidth() {
        int superFrameWidth = 0;
        if (mIVinsService == null) {
            return superFrameWidth;
        }

        try {
            superFrameWidth = mIVinsService.getSuperFrameWidth();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return superFrameWidth;
    }

    /**
     * The height is 0 when not connected or when the call fails, the same as for the width.
     */
    public int getSuperFrameHeight() {
        int superFrameHeight = 0;
        if (mIVinsService == null) {
            return superFrameHeight;
        }

        try {
            superFrameHeight = mIVinsService.getSuperFrameHeight();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return superFrameHeight;
    }

    public double[] getStateInFullStateFormat() {
        // The default here has 23 elements, unlike the 14-element default of the other formats, so
        // the size of a not-connected result depends on which format was requested.
        double[] posInfo = new double[23];

        try {
            if (mIVinsService != null) {
                posInfo = mIVinsService.getState(STATEFORMAT_FULL_STATE);
            }
            else {
                return posInfo;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return posInfo;
    }
}
