/*
 * Defines a closed set of icon keys, each a singleton object carrying a hyphenated variable name
 * and a spaced, title-cased display name. Callers pick a key by object and read its two strings.
 * No entry holds mutable state, so keys can be compared by identity and passed freely into
 * composables.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

import androidx.compose.runtime.Immutable

@Immutable
sealed class TokenIconKey protected constructor(val variableName: String, val displayName: String) {

    /**
     * In every entry the variable name is the display name lowercased with spaces turned into
     * hyphens, so Communication Connection Bluetooth On becomes
     * communication-connection-bluetooth-on. The constructor does not check this, so a new entry
     * must keep it by hand. As a data object, toString gives the object name, not either string.
     */
    @Immutable
    data object CommunicationConnectionBluetoothOn :
        TokenIconKey("communication-connection-bluetooth-on", "Communication Connection Bluetooth On")

    @Immutable
    data object CommunicationConnectionCelTower :
        TokenIconKey("communication-connection-cel-tower", "Communication Connection Cel Tower")

    @Immutable
    data object CommunicationConnectionCloud :
        TokenIconKey("communication-connection-cloud", "Communication Connection Cloud")

    @Immutable
    data object CommunicationConnectionCloudOff :
        TokenIconKey("communication-connection-cloud-off", "Communication Connection Cloud Off")

    @Immutable
    data object CommunicationConnectionCloudUpload :
        TokenIconKey("communication-connection-cloud-upload", "Communication Connection Cloud Upload")

    @Immutable
    data object CommunicationConnectionRadar :
        TokenIconKey("communication-connection-radar", "Communication Connection Radar")

    @Immutable
    data object CommunicationConnectionSatellite :
        TokenIconKey("communication-connection-satellite", "Communication Connection Satellite")

    @Immutable
    data object CommunicationConnectionWifi :
        TokenIconKey("communication-connection-wifi", "Communication Connection Wifi")

    @Immutable
    data object CommunicationConnectionWifiOff :
        TokenIconKey("communication-connection-wifi-off", "Communication Connection Wifi Off")

    @Immutable
    data object CommunicationDeviceDeskphone :
        TokenIconKey("communication-device-deskphone", "Communication Device Deskphone")

    @Immutable
    data object CommunicationDeviceDesktop :
        TokenIconKey("communication-device-desktop", "Communication Device Desktop")

    @Immutable
    data object CommunicationDeviceDevices :
        TokenIconKey("communication-device-devices", "Communication Device Devices")

    @Immutable
    data object CommunicationDeviceIntercom :
        TokenIconKey("communication-device-intercom", "Communication Device Intercom")

    @Immutable
    data object CommunicationDeviceKeyboard :
        TokenIconKey("communication-device-keyboard", "Communication Device Keyboard")

    @Immutable
    data object CommunicationDeviceMemory :
        TokenIconKey("communication-device-memory", "Communication Device Memory")

    @Immutable
    data object CommunicationDeviceMobile :
        TokenIconKey("communication-device-mobile", "Communication Device Mobile")

    @Immutable
    data object CommunicationDeviceMouse :
        TokenIconKey("communication-device-mouse", "Communication Device Mouse")

    @Immutable
    data object CommunicationDevicePc :
        TokenIconKey("communication-device-pc", "Communication Device Pc")

    @Immutable
    data object CommunicationDevicePhone :
        TokenIconKey("communication-device-phone", "Communication Device Phone")

    @Immutable
    data object CommunicationDevicePrinter :
        TokenIconKey("communication-device-printer", "Communication Device Printer")

    @Immutable
    data object CommunicationDeviceSpeaker :
        TokenIconKey("communication-device-speaker", "Communication Device Speaker")

    @Immutable
    data object CommunicationDeviceSpeakerJabra :
        TokenIconKey("communication-device-speaker-jabra", "Communication Device Speaker Jabra")

    @Immutable
    data object CommunicationDeviceTablet :
        TokenIconKey("communication-device-tablet", "Communication Device Tablet")

    @Immutable
    data object CommunicationDeviceVideoCamera :
        TokenIconKey("communication-device-video-camera", "Communication Device Video Camera")

    /**
     * This key has only two hyphen-separated segments, where every other entry has at least three,
     * so no code should rely on a fixed segment count.
     */
    @Immutable
    data object CommunicationDialog : TokenIconKey("communication-dialog", "Communication Dialog")

}
