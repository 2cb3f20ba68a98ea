/*
 * Exposes just two values per entry: its id and a boxed selection flag.
 */
package device;

/**
 * An entry of the stored device list, as the multi-device map reads it.
 */
public interface DeviceEntry {
    String getId();

    Boolean getSelect();
}
