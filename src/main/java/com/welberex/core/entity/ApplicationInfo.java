package com.welberex.core.entity;

import java.io.Serializable;

/**
 * An application of the catalogue. Serializable, so that games travel between screens as intent
 * extras.
 */
public interface ApplicationInfo extends Serializable {
}
