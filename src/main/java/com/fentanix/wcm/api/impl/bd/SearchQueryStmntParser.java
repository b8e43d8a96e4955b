package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.WcmString;

import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parse XML of the query statement struct, options struct, and request struct.
 */
public class SearchQueryStmntParser {
	private boolean m_bParsedObjStores = false;
	private boolean m_bParsedOptions = false;
	private boolean m_bParsedQuery = false;

	private Node m_nodeRequest = null;

	private String m_mergeOption = null;
	private Vector m_vObjStores = null;

	private Integer m_iMaxRecs = null;
	private Boolean m_bObjAsId = null;
	private String m_sQueryStmnt = null;
	private Boolean m_bHasCBR = null;
	private String m_sTableAlias = null;

	/**
	 * Parse pieces of the query statement structure from the xml string
	 * 
	 * @param sXML
	 *          query statement xml
	 */
	public SearchQueryStmntParser(String sXML) {
		init();

		Document document = SearchUtils.loadXML(sXML);
		m_nodeRequest = SearchUtils.getChildNodeNamed(document, "request");
	}

	/**
	 * Parse pieces of the query statement structure from an xml document
	 * 
	 * @param docSearchRequest
	 *          query statement xml document object
	 */
	public SearchQueryStmntParser(Document docSearchRequest) {
		init();

		m_nodeRequest = SearchUtils.getChildNodeNamed(docSearchRequest, "request");
	}

	private void init() {
		m_mergeOption = null;
		m_vObjStores = null;
		m_nodeRequest = null;

		m_iMaxRecs = null;
		m_sQueryStmnt = null;
		m_bObjAsId = null;

		m_bHasCBR = null;

		m_bParsedObjStores = false;
		m_bParsedOptions = false;
		m_bParsedQuery = false;
	}

	/**
	 * Return objectstores specified in the search option
	 * 
	 * @return ObjectStore[] array of objectstores
	 */
	public ObjectStore[] getObjectStores(Domain dom) {
		parseObjectStores();

		ObjectStore[] objStores = new ObjectStore[m_vObjStores.size()];
		for (int i = 0; i < m_vObjStores.size(); i++) {
			String sOSID = (String) m_vObjStores.get(i);
			if (Id.isId(sOSID)) {
				Id ObjStoreId = new Id(sOSID);
				objStores[i] = Factory.ObjectStore.getInstance(dom, ObjStoreId);
			} else {
				objStores[i] = Factory.ObjectStore.getInstance(dom, sOSID);
			}
		}

		return objStores;
	}

	private void parseObjectStores() {
		if (!m_bParsedObjStores) {
			m_vObjStores = new Vector();

			Node nObjStores = SearchUtils.getChildNodeNamed(m_nodeRequest, "objectstores");
			if (nObjStores != null) {
				m_mergeOption = SearchUtils.getAttributeNamed(nObjStores, "mergeoption");
				Vector vectOS = new Vector();
				NodeList nlObjStore = nObjStores.getChildNodes();
				for (int i=0; i<nlObjStore.getLength(); i++){
				    Node nObjStore = nlObjStore.item(i);
					if (nObjStore.getNodeType() == Node.ELEMENT_NODE) {
						String sOSId = SearchUtils.getAttributeNamed(nObjStore, "id");
						vectOS.add(sOSId);
					}
				}
				m_vObjStores = vectOS;
			}
			m_bParsedObjStores = true;
		}
	}

	/**
	 * Return the merge option from the parsed query
	 * 
	 * @return MergeMode enumeration type
	 */
	public MergeMode getMergeOption() {
		parseObjectStores();

		MergeMode mm = null;
		if (m_mergeOption != null) {
			if (m_mergeOption.compareToIgnoreCase("union") == 0)
				mm = MergeMode.UNION;
			else if (m_mergeOption.compareToIgnoreCase("intersection") == 0)
				mm = MergeMode.INTERSECTION;
		}

		return mm;
	}

	/**
	 * Return max records from the parsed query
	 * 
	 * @return int max records, 0 indicates all
	 */
	public int getMaxRecords() {
		parseOptions();
		return m_iMaxRecs.intValue();
	}

	/**
	 * Return object as id from the parsed query
	 * 
	 * @return true if "objectasid" option is true, false otherwise
	 */
	public boolean getObjectAsId() {
		parseOptions();
		return m_bObjAsId.booleanValue();
	}

	private void parseOptions() {
		if (!m_bParsedOptions) {
			m_iMaxRecs = new Integer(0);
			m_bObjAsId = Boolean.FALSE;

			Node nOptions = SearchUtils.getChildNodeNamed(m_nodeRequest, "options");
			if (nOptions != null) {
				String sObjAsId = SearchUtils.getAttributeNamed(nOptions, "objectasid");
				if (sObjAsId != null)
					m_bObjAsId = new Boolean(sObjAsId);

				String sMaxRecs = SearchUtils.getAttributeNamed(nOptions, "maxrecords");
				if (sMaxRecs != null && sMaxRecs.length() > 0) {
					try {
						m_iMaxRecs = new Integer(sMaxRecs);
					} catch (NumberFormatException e) {
						BaseRuntimeException bre = new BaseRuntimeException(WcmString.localize(Locale.getDefault(),
								"api.SearchQueryParser.parseOptions", "Unexpected: Error reading maxrecords attribute"));
						ExceptionUtil.initCause(bre, e);
						throw bre;
					}
				}
			}

			m_bParsedOptions = true;
		}
	}

	/**
	 * Return query statement as string from the search parsed query
	 * 
	 * @return String the query statement string
	 */
	public String getQueryStmnt() {
		parseQueryStmnt();
		return m_sQueryStmnt;
	}

	private void parseQueryStmnt() {
		if (!m_bParsedQuery) {
			m_bHasCBR = Boolean.FALSE;

			Node nQuery = SearchUtils.getChildNodeNamed(m_nodeRequest, "querystatement");
			if (nQuery != null) {
				String sHasCBR = SearchUtils.getAttributeNamed(nQuery, "hascontentsearch");
				if (sHasCBR != null)
					m_bHasCBR = new Boolean(sHasCBR);

				m_sTableAlias = SearchUtils.getAttributeNamed(nQuery, "tablealias");

				NodeList nlQueryStmnt = nQuery.getChildNodes();
				for (int i = 0; i < nlQueryStmnt.getLength(); i++) {
				    Node childNode = nlQueryStmnt.item(i);
					if (childNode.getNodeType() == Node.TEXT_NODE) {
						m_sQueryStmnt = childNode.getNodeValue();
						break;
					}
				}
			}

			m_bParsedQuery = true;
		}
	}

	/**
	 * Return HasCBR flag from the parsed query
	 * 
	 * @return Boolean true if hascontentsearch is true, false if query-struct unspecified or false 
	 */
	public boolean getHasCBR() {
		parseQueryStmnt();
		return m_bHasCBR.booleanValue();
	}

	/**
	 * Return table alias from the parsed query
	 * 
	 * @return String the table alias string or null;
	 */
	public String getTableAlias() {
		parseQueryStmnt();
		return m_sTableAlias;
	}

}
