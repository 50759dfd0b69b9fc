/*
 * JAXB body for the layer PUT; its single element, enabled, is always true.
 */
package com.velrario.gtuploader;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "layer")
public final class Layer {

	@XmlElement(name = "enabled")
	public boolean isEnabled() {
		return true;
	}

}
