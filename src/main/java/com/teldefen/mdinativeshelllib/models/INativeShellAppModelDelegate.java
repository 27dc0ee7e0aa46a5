package com.teldefen.mdinativeshelllib.models;

//All callbacks from the app model provide a reference to the model that originated
//the delegate callback so that delegate implementations can interact with the correct model.
public interface INativeShellAppModelDelegate {
    /**
     * Each callback receives the originating model, so one delegate can serve several models.
     */
    String getAppName(NativeShellAppModel appModel);
    String getUserAgentBase(NativeShellAppModel appModel);

    String willLoadStaticConfigData(NativeShellAppModel appModel);

    String willLoadConfigData(NativeShellAppModel appModel);

    void resourcesUpdated(NativeShellAppModel appModel);

    void stateChanged(NativeShellAppModel appModel);
}
