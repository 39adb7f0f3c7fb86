package com.motorola.atap.androidvioservice;

interface IVinsService {
    double[] getState(int stateFormat);
    ParcelFileDescriptor getCurrentSuperFrame();
    int saveSparseMap(String sparseMapFullPathName);
    int getSuperFrameWidth();
    int getSuperFrameHeight();
}
