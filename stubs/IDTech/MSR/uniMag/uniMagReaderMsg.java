package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

/** Stand-in for the IDTech uniMag SDK's callback interface (outside library). */
public interface uniMagReaderMsg {
    void onReceiveMsgConnected();
    void onReceiveMsgDisconnected();
    boolean getUserGrant(int type, String message);
    void onReceiveMsgAutoConfigProgress(int percent);
    void onReceiveMsgAutoConfigProgress(int percent, double result, String profile);
    void onReceiveMsgAutoConfigCompleted(StructConfigParameters config);
    void onReceiveMsgToCalibrateReader();
    void onReceiveMsgProcessingCardData();
    void onReceiveMsgTimeout(String message);
    void onReceiveMsgToConnect();
    void onReceiveMsgToSwipeCard();
    void onReceiveMsgFailureInfo(int index, String message);
    void onReceiveMsgSDCardDFailed(String message);
    void onReceiveMsgCardData(byte flagEncrypted, byte[] data);
    void onReceiveMsgCommandResult(int commandID, byte[] result);
}
