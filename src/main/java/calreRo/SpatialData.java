package calreRo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for SpatialData complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SpatialData", propOrder = { "name", "comment", "saveTo", "param" })
public class SpatialData {

	// With field access JAXB binds these fields directly by the names in propOrder, so renaming a
	// field means updating propOrder too. The required flag only shapes the schema; unmarshalling
	// without validation can still leave these null.
	@XmlElement(required = true)
	protected String name;
	// The one optional element; it may be null after unmarshalling.
	protected String comment;
	@XmlElement(required = true)
	protected String saveTo;
	@XmlElement(required = true)
	protected List<Param> param;

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the comment property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Sets the value of the comment property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setComment(String value) {
		this.comment = value;
	}

	/**
	 * Gets the value of the saveTo property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSaveTo() {
		return saveTo;
	}

	/**
	 * Sets the value of the saveTo property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSaveTo(String value) {
		this.saveTo = value;
	}

	/**
	 * Gets the value of the param property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the param property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getParam().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link Param }
	 * 
	 * 
	 */
	public List<Param> getParam() {
		// Created on first access, so this never returns null even when the XML had no param
		// element. An empty list marshals to no param elements at all.
		if (param == null) {
			param = new ArrayList<Param>();
		}
		return this.param;
	}

}
