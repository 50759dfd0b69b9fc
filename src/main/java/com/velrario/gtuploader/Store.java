package com.velrario.gtuploader;

import javax.xml.bind.annotation.XmlElement;

/**
 * The coverage store a coverage belongs to, referred to by name.
 */
public final class Store {
	/**
	 * Written inside a coverage as <store><name>…</name></store>.
	 */
	private String name;

	@XmlElement(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
