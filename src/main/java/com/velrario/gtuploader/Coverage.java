/*
 * Holds one raster coverage description that is marshalled with JAXB as a coverage element and
 * sent in a PUT request. Setters supply name, title, store and the two boxes. Getters compute the
 * CRS, the enabled flag and the abstract each time the object is marshalled.
 */
package com.velrario.gtuploader;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "coverage")
public final class Coverage {
	/**
	 * Single CRS code used for nativeCRS and srs, and set on both bounding boxes by their setters.
	 */
	private static final String DEFAULT_SRS = "EPSG:4326";

	private String name;
	private String title;
	private String workspace;

	private BoundingBox nativeBoundingBox;
	private BoundingBox latLonBoundingBox;

	private Store store;

	@XmlElement(name = "abstract")
	public String getAbstract() {
		// Evaluated on each marshal, so the timestamp is new every time, and an unset workspace
		// prints as null.
		return String.format("Generated from session %s on %s", workspace, new Date());
	}

	@XmlElement(name = "nativeCRS")
	public String getNativeCRS() {
		return DEFAULT_SRS;
	}

	@XmlElement(name = "srs")
	public String getSRS() {
		return DEFAULT_SRS;
	}

	@XmlElement(name = "enabled")
	public boolean isEnabled() {
		return true;
	}

	public String toString() {
		return "Coverage(name=" + this.getName() + ", title=" + this.getTitle() + ", workspace=" + this.workspace
				+ ", nativeBoundingBox=" + this.getNativeBoundingBox() + ", latLonBoundingBox="
				+ this.getLatLonBoundingBox() + ")";
	}

	@XmlElement(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setWorkspace(String workspace) {
		this.workspace = workspace;
	}

	@XmlElement(name = "nativeBoundingBox")
	public BoundingBox getNativeBoundingBox() {
		return nativeBoundingBox;
	}

	public void setNativeBoundingBox(BoundingBox nativeBoundingBox) {
		// Mutates the caller's box to EPSG:4326; a null argument fails here before the field is
		// assigned.
		nativeBoundingBox.setCrs(DEFAULT_SRS);
		this.nativeBoundingBox = nativeBoundingBox;
	}

	@XmlElement(name = "latLonBoundingBox")
	public BoundingBox getLatLonBoundingBox() {
		return latLonBoundingBox;
	}

	public void setLatLonBoundingBox(BoundingBox latLonBoundingBox) {
		latLonBoundingBox.setCrs(DEFAULT_SRS);
		this.latLonBoundingBox = latLonBoundingBox;
	}

	@XmlElement(name = "store")
	public Store getStore() {
		return store;
	}

	public void setStore(Store store) {
		this.store = store;
	}

}
