/*
 * Lists the two kinds of camera option: flash and white balance.
 */
package no.qualebex.collectorpro.ui.datafields.subactivities.camera;

public enum CameraOptionTypeEnum {
    FLASH, WHITEBALANCE
}
