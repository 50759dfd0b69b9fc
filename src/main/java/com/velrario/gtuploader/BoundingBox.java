/*
 * JAXB bean for a coverage's bounding box. Each getter carries the lowercase element name (minx,
 * maxx, miny, maxy, crs) that the XML must use, and the setters fill the bean before marshalling.
 * It has no root element, so it is only written nested inside another marshalled object.
 */
package com.velrario.gtuploader;

import javax.xml.bind.annotation.XmlElement;

/**
 * A coverage bounding box with the element names Geoserver expects.
 */
public final class BoundingBox {
	/**
	 * Unset coordinates stay 0.0 and are still written, while a null crs leaves its element out.
	 */
	private double minX;
	private double maxX;
	private double minY;
	private double maxY;
	private String crs;

	public String toString() {
		return "BoundingBox(minX=" + this.getMinX() + ", maxX=" + this.getMaxX() + ", minY=" + this.getMinY()
				+ ", maxY=" + this.getMaxY() + ", crs=" + this.getCrs() + ")";
	}

	@XmlElement(name = "minx")
	public double getMinX() {
		return minX;
	}

	public void setMinX(double minX) {
		this.minX = minX;
	}

	@XmlElement(name = "maxx")
	public double getMaxX() {
		return maxX;
	}

	public void setMaxX(double maxX) {
		this.maxX = maxX;
	}

	@XmlElement(name = "miny")
	public double getMinY() {
		return minY;
	}

	public void setMinY(double minY) {
		this.minY = minY;
	}

	@XmlElement(name = "maxy")
	public double getMaxY() {
		return maxY;
	}

	public void setMaxY(double maxY) {
		this.maxY = maxY;
	}

	@XmlElement(name = "crs")
	public String getCrs() {
		return crs;
	}

	public void setCrs(String crs) {
		this.crs = crs;
	}

}
