/*
 * JAXB root that marshals as a workspace element holding one name element; GeoServerStandIn reads
 * that first name to create the workspace folder.
 */
package com.velrario.gtuploader;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB root sent to create a workspace.
 */
@XmlRootElement(name = "workspace")
public final class Workspace {
	private String name;

	@XmlElement(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
