package calreRo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * spatialDownloadConfig configuration object of pelmeZo.
 * 
 * <p>
 * Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "ilisAuthentication", "spatialData" })
@XmlRootElement(name = "spatialDownloadConfig")
public class SpatialDownloadConfig {

	// The root element holds one authentication block followed by the spatialData entries, in
	// propOrder order. Without schema validation, a missing authentication element leaves this
	// field null.
	@XmlElement(required = true)
	protected IlisAuthentication ilisAuthentication;
	@XmlElement(required = true)
	protected List<SpatialData> spatialData;

	/**
	 * Gets the value of the ilisAuthentication property.
	 * 
	 * @return possible object is {@link IlisAuthentication }
	 * 
	 */
	public IlisAuthentication getIlisAuthentication() {
		return ilisAuthentication;
	}

	/**
	 * Sets the value of the ilisAuthentication property.
	 * 
	 * @param value
	 *            allowed object is {@link IlisAuthentication }
	 * 
	 */
	public void setIlisAuthentication(IlisAuthentication value) {
		this.ilisAuthentication = value;
	}

	/**
	 * Gets the value of the spatialData property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the spatialData property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getSpatialData().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link SpatialData }
	 * 
	 * 
	 */
	public List<SpatialData> getSpatialData() {
		// Created on first access so callers can add entries straight to the returned list.
		// Marshalling an empty list writes no spatialData element, despite required.
		if (spatialData == null) {
			spatialData = new ArrayList<SpatialData>();
		}
		return this.spatialData;
	}

}
