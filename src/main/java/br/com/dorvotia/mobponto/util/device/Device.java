package br.com.dorvotia.mobponto.util.device;

/**
 * Device data sent with the marks (syncMarkingsDroid), read through DeviceInfo.getDeviceInfo.
 */
public enum Device {
	DEVICE_VERSION_API,
	DEVICE_HARDWARE_MODEL,
	DEVICE_NUMBER,
	DEVICE_SIM_OPERADOR
}
